/*
 * Input to saveJsonFile: suggested filename, JSON text and optional success, fail, complete
 * callbacks.
 */
package uts.sdk.modules.wordloopFileSaver

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SaveJsonFileOptions (
	@JsonNotNull
	var filename: String,
	@JsonNotNull
	var content: String,
	var success: ((result: SaveJsonFileResult) -> Unit)? = null,
	var fail: ((err: SaveJsonFileError) -> Unit)? = null,
	var complete: (() -> Unit)? = null,
) : UTSObject()
