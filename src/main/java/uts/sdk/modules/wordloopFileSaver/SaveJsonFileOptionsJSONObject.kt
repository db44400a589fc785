/*
 * JSON-object form of the save options read by saveJsonFileByJs, holding untyped callbacks.
 */
package uts.sdk.modules.wordloopFileSaver

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SaveJsonFileOptionsJSONObject : UTSJSONObject() {
	lateinit var filename: String
	lateinit var content: String
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
