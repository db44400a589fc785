/*
 * Holds the outcome of saving a JSON file as a UTSObject, with a required status and message and
 * an optional code, stage and byte count.
 */
package uts.sdk.modules.wordloopFileSaver

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SaveJsonFileResult(
	@JsonNotNull
	open var status: String,
	open var code: String? = null,
	@JsonNotNull
	open var message: String,
	open var stage: String? = null,
	open var bytes: Number? = null
) : UTSObject()
