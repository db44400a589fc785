/*
 * Checks saveJsonFile and saveJsonFileByJs under Robolectric by playing both the app and the
 * system picker. Each test starts an export, takes the started picker intent from the shadow
 * activity, then answers it through UTSAndroid.dispatchActivityResult under REQUEST_CODE,
 * recording the callbacks in events, result and error. An export stays busy until its picker is
 * answered, and UTSAndroid is one object for the whole process, so the @After hook cancels any
 * open export to keep it from reaching the next test.
 */
package uts.sdk.modules.wordloopFileSaver

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SaveJsonFileTest {
	/**
	 * It holds the wordloop and schemaVersion keys. contentWithoutMarkersIsSavedUnverified shows
	 * that content without them is still saved but reported as saved_unverified.
	 */
	private val backup = "{\"wordloop\":true,\"schemaVersion\":1,\"words\":[\"词\"]}"
	/**
	 * JUnit makes a new instance for each test, so every test gets its own empty temporary folder
	 * to save into.
	 */
	private val folder = Files.createTempDirectory("saver").toFile()
	private val events = mutableListOf<String>()
	private var result: SaveJsonFileResult? = null
	private var error: SaveJsonFileError? = null
	private lateinit var activity: Activity

	@Before
	fun setUp() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.hostActivity = activity
	}

	@After
	fun settleAnyOpenExport() = answer(Activity.RESULT_CANCELED, null)

	private fun export(content: String = backup) = saveJsonFile(SaveJsonFileOptions(
		filename = "backup.json",
		content = content,
		success = { result = it; events.add("success " + it.status) },
		fail = { error = it; events.add("fail " + it.code) },
		complete = { events.add("complete") }
	))

	/**
	 * This takes the started intent off Robolectric's queue, so a second call gives null unless
	 * another picker was launched since; tests also call it just to clear that queue.
	 */
	private fun picker(): Intent? = shadowOf(activity).nextStartedActivityForResult?.intent

	private fun answer(resultCode: Int, data: Intent?) = UTSAndroid.dispatchActivityResult(REQUEST_CODE, resultCode, data)

	private fun fileUri(name: String) = Intent().setData(Uri.fromFile(File(folder, name)))

	@Test
	fun savesThroughThePickerAndVerifies() {
		// The file starts out longer than the backup, so the exact-content check below proves the
		// old tail was cut off and not left behind.
		File(folder, "backup.json").writeText(backup + " an older, longer backup")
		export()
		val intent = picker()!!
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.action)
		assertEquals("application/json", intent.type)
		assertEquals("backup.json", intent.getStringExtra(Intent.EXTRA_TITLE))
		answer(Activity.RESULT_OK, fileUri("backup.json"))
		assertEquals(backup, File(folder, "backup.json").readText())
		assertEquals(listOf("success saved", "complete"), events)
		assertEquals("complete", result!!.stage)
		assertEquals(backup.toByteArray().size, result!!.bytes)
	}

	@Test
	fun jsCallbacksReceiveTheResult() {
		val received = mutableListOf<Any?>()
		saveJsonFileByJs(SaveJsonFileOptionsJSONObject().apply {
			filename = "backup.json"
			content = backup
			success = UTSCallback { received.add((it[0] as SaveJsonFileResult).status) }
			complete = UTSCallback { received.add("complete") }
		})
		picker()
		answer(Activity.RESULT_OK, fileUri("backup.json"))
		assertEquals(listOf("saved", "complete"), received)
	}

	@Test
	fun refusesWithoutOpeningThePicker() {
		export("")
		UTSAndroid.hostActivity = null
		export()
		assertEquals(listOf("fail EMPTY_CONTENT", "complete", "fail NO_ACTIVITY", "complete"), events)
		assertNull(picker())
	}

	@Test
	fun busyUntilThePickerIsCancelled() {
		export()
		picker()
		// The second export fails BUSY at once, with no picker, while the first one is still
		// waiting for its answer.
		export()
		assertNull(picker())
		// The listener is shared: another request's result is not this export's.
		UTSAndroid.dispatchActivityResult(REQUEST_CODE + 1, Activity.RESULT_OK, null)
		answer(Activity.RESULT_CANCELED, null)
		// The cancelled picker reaches the first export as a success with status cancelled, not as
		// a fail.
		assertEquals(listOf("fail BUSY", "complete", "success cancelled", "complete"), events)
		export()
		assertNotNull(picker())
	}

	@Test
	fun contentWithoutMarkersIsSavedUnverified() {
		export("{\"words\":[]}")
		picker()
		answer(Activity.RESULT_OK, fileUri("other.json"))
		assertEquals(listOf("success saved_unverified", "complete"), events)
		assertEquals("VERIFY_MARKER_MISMATCH", result!!.code)
	}

	@Test
	fun failuresAfterThePickerReachFailThenComplete() {
		// A null result, an Intent without a URI, and a URI inside a folder that does not exist
		// give NULL_DATA, NULL_URI and WRITE_EXCEPTION, in that order.
		val answers = listOf(null, Intent(), fileUri("missing/backup.json"))
		for (data in answers) {
			export()
			assertNotNull(picker())
			answer(Activity.RESULT_OK, data)
		}
		assertEquals(listOf("fail NULL_DATA", "complete", "fail NULL_URI", "complete", "fail WRITE_EXCEPTION", "complete"), events)
		assertEquals("write", error!!.stage)
		// A picker opening again shows that each failure released the busy state.
		export()
		assertNotNull(picker())
	}
}
