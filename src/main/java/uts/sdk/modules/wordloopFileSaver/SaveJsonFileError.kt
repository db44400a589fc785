/*
 * Payload for fail, copied from a failed result; status and message are required.
 */
package uts.sdk.modules.wordloopFileSaver

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SaveJsonFileError (
	@JsonNotNull
	var status: String,
	var code: String? = null,
	@JsonNotNull
	var message: String,
	var stage: String? = null,
	var bytes: Number? = null,
) : UTSObject()
