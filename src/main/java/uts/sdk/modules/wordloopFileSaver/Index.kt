/*
 * Exports a JSON string to a user-picked document through Android's create-document picker.
 * saveJsonFile rejects busy, empty or activity-less calls, registers a result listener, then
 * launches the picker. The listener passes the chosen URI to writeContentAndVerify, which writes
 * UTF-8 text and reads it back. Outcomes after setup reach the local finish, which settles once,
 * unregisters the listener, clears _saving, then calls success or fail, then complete.
 */
package uts.sdk.modules.wordloopFileSaver

import android.content.Intent
import android.net.Uri

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.includes

/**
 * Module-wide guard set before launch and cleared only by finish, so a second call meanwhile fails
 * with BUSY.
 */
var _saving = false

/**
 * Numbers each launch for log labels, e.g. the third becomes "op3".
 */
var _opSeq = 0

/**
 * The listener ignores activity results carrying any other request code.
 */
val REQUEST_CODE = 9201

fun saveJsonFile(options: SaveJsonFileOptions) {
	if (_saving) {
		options.fail?.invoke(SaveJsonFileError(status = "failed", code = "BUSY", message = "已有正在进行的导出"))
		options.complete?.invoke()
		return
	}
	if (options.content.length == 0) {
		options.fail?.invoke(SaveJsonFileError(status = "failed", code = "EMPTY_CONTENT", message = "备份数据为空"))
		options.complete?.invoke()
		return
	}
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		options.fail?.invoke(SaveJsonFileError(status = "failed", code = "NO_ACTIVITY", message = "当前环境无法打开文件保存器"))
		options.complete?.invoke()
		return
	}
	_saving = true
	// Lets finish run its body once per call; later calls only log.
	var settled = false
	_opSeq++
	val opLabel = "op" + _opSeq
	val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
	intent.addCategory(Intent.CATEGORY_OPENABLE)
	intent.setType("application/json")
	intent.putExtra(Intent.EXTRA_TITLE, options.filename)
	// Placeholder so finish can name the listener before it is assigned.
	var activityCallback: ((Int, Int, Intent?) -> Unit) = { _, _, _ -> }
	fun finish(result: SaveJsonFileResult, isFailure: Boolean) {
		if (settled) {
			console.log("[WordLoopUtsSaver] ignored late callback")
			return
		}
		settled = true
		try {
			// Errors while unregistering are swallowed so callbacks still run.
			UTSAndroid.offAppActivityResult(activityCallback)
		} catch (_: Exception) {}
		_saving = false
		console.log("[WordLoopUtsSaver] settling: " + result.status)
		console.log("[WordLoopUtsSaver] cleanup complete")
		if (isFailure) {
			options.fail?.invoke(SaveJsonFileError(result.status, result.code, result.message, result.stage, result.bytes))
		} else {
			options.success?.invoke(result)
		}
		options.complete?.invoke()
	}
	activityCallback = fun(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode != REQUEST_CODE) {
			return
		}
		// A dismissed picker is reported through success with status "cancelled", not through
		// fail.
		if (resultCode != android.app.Activity.RESULT_OK) {
			console.log("[WordLoopUtsSaver] result: cancelled")
			finish(SaveJsonFileResult(status = "cancelled", message = "已取消导出"), false)
			return
		}
		console.log("[WordLoopUtsSaver] result: ok")
		if (data == null) {
			finish(SaveJsonFileResult(status = "failed", code = "NULL_DATA", message = "未获取到保存结果"), true)
			return
		}
		val uri = data.getData()
		if (uri == null) {
			finish(SaveJsonFileResult(status = "failed", code = "NULL_URI", message = "未获取到保存位置"), true)
			return
		}
		writeContentAndVerify(activity, uri, options.content, ::finish)
	}
	try {
		// Registration precedes launch so the result cannot arrive unheard; a throw here still
		// releases _saving via finish.
		UTSAndroid.onAppActivityResult(activityCallback)
		activity.startActivityForResult(intent, REQUEST_CODE)
		console.log("[WordLoopUtsSaver] op " + opLabel + " activity launched")
	} catch (e: Exception) {
		finish(SaveJsonFileResult(status = "failed", code = "INTENT_ERROR", message = "无法打开系统文件保存器"), true)
	}
}

/**
 * Open or write errors report "failed"; after a successful write, verification problems still
 * report success as "saved_unverified".
 */
fun writeContentAndVerify(
	activity: android.app.Activity,
	uri: Uri,
	content: String,
	finish: (SaveJsonFileResult, Boolean) -> Unit
) {
	var input: java.io.InputStream? = null
	var output: java.io.OutputStream? = null
	try {
		val resolver = activity.getContentResolver()
		// Mode "wt" truncates, so old bytes of an existing document don't survive past the new
		// content.
		output = resolver.openOutputStream(uri, "wt")
		if (output == null) {
			finish(SaveJsonFileResult(status = "failed", code = "OUTPUT_STREAM_OPEN_FAILED", message = "无法打开目标文件", stage = "write"), true)
			return
		}
		console.log("[WordLoopUtsSaver] output stream opened")
		val writer = java.io.OutputStreamWriter(output, java.nio.charset.StandardCharsets.UTF_8)
		writer.write(content)
		writer.flush()
		writer.close()
		// closing the writer already closed the output stream
		output = null
		console.log("[WordLoopUtsSaver] write completed")
		try {
			console.log("[WordLoopUtsSaver] verify started")
			input = resolver.openInputStream(uri)
			if (input == null) {
				finish(SaveJsonFileResult(status = "saved_unverified", code = "VERIFY_STREAM_OPEN_SKIPPED", message = "文件已保存，但自动校验未完成", stage = "verify"), false)
				return
			}
			val bos = java.io.ByteArrayOutputStream()
			val buf = ByteArray(4096)
			// Reads 4096-byte chunks until -1; 10000 bytes arrive as 4096, 4096, 1808.
			var n = input.read(buf)
			while (n != -1) {
				bos.write(buf, 0, n)
				n = input.read(buf)
			}
			input.close()
			input = null
			// Counts UTF-8 bytes, which exceeds content.length for non-ASCII text.
			val bytes = bos.size()
			console.log("[WordLoopUtsSaver] verify bytes: " + bytes)
			val text = java.nio.charset.StandardCharsets.UTF_8.decode(java.nio.ByteBuffer.wrap(bos.toByteArray())).toString()
			// Only looks for the quoted keys as substrings; the JSON is not parsed.
			if (text.length > 0 && text.includes("\"wordloop\"") && text.includes("\"schemaVersion\"")) {
				console.log("[WordLoopUtsSaver] verify json valid")
				finish(SaveJsonFileResult(status = "saved", message = "备份文件已保存", stage = "complete", bytes = bytes), false)
			} else {
				finish(SaveJsonFileResult(status = "saved_unverified", code = "VERIFY_MARKER_MISMATCH", message = "文件已保存，但自动校验未完成", stage = "verify"), false)
			}
		} catch (e: Exception) {
			finish(SaveJsonFileResult(status = "saved_unverified", code = "VERIFY_EXCEPTION_SKIPPED", message = "文件已保存，但自动校验未完成", stage = "verify"), false)
		}
	} catch (e: Exception) {
		finish(SaveJsonFileResult(status = "failed", code = "WRITE_EXCEPTION", message = "写入异常: " + (e.message ?: "unknown"), stage = "write"), true)
	} finally {
		try {
			input ?.close()
		} catch (_: Exception) {}
		try {
			output ?.close()
		} catch (_: Exception) {}
	}
}

/**
 * Forwards each JSON-object callback only when set.
 */
fun saveJsonFileByJs(options: SaveJsonFileOptionsJSONObject) {
	saveJsonFile(
		SaveJsonFileOptions(
			filename = options.filename,
			content = options.content,
			success = { result -> options.success?.invoke(result) },
			fail = { err -> options.fail?.invoke(err) },
			complete = { options.complete?.invoke() }
		)
	)
}
