/*
 * Runs one real backup through saveJsonFileByJs under Robolectric, printing whatever each JS-style
 * callback receives, then answers the picker as the user would.
 */
package uts.sdk.modules.wordloopFileSaver

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the uni-app host: the app's JS saves the backup named by -Dbackup=PATH, and the user picks
 * target/saved/ in the system picker.
 */
@RunWith(RobolectricTestRunner::class)
class SaveJsonFileExample {
	@Test
	fun saveBackup() {
		val backup = File(System.getProperty("backup") ?: error("give the backup file: -Dbackup=PATH"))
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.hostActivity = activity
		saveJsonFileByJs(SaveJsonFileOptionsJSONObject().apply {
			filename = backup.name
			content = backup.readText()
			success = UTSCallback { val r = it[0] as SaveJsonFileResult; println("success: status=${r.status} code=${r.code} message=${r.message} stage=${r.stage} bytes=${r.bytes}") }
			fail = UTSCallback { val e = it[0] as SaveJsonFileError; println("fail: status=${e.status} code=${e.code} message=${e.message} stage=${e.stage} bytes=${e.bytes}") }
			complete = UTSCallback { println("complete") }
		})
		// A null here means the export ended before launching a picker, so fail and complete have
		// already printed.
		val started = shadowOf(activity).nextStartedActivityForResult ?: return
		// The picker's EXTRA_TITLE, the suggested filename, names the saved file; the folder is
		// made first because writing under a missing folder ends in WRITE_EXCEPTION.
		val saved = File("target/saved", started.intent.getStringExtra(Intent.EXTRA_TITLE)!!).absoluteFile
		saved.parentFile.mkdirs()
		println("picker: the user saves to " + saved)
		// Sending back the picker's own request code lets the export's result listener take this
		// answer.
		UTSAndroid.dispatchActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
	}
}
