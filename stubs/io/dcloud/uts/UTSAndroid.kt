// Stands in for the uni-app runtime (io.dcloud.uts), the host app's SDK, which no reachable registry serves.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent

object UTSAndroid {
	/** Set by the host: the activity that the app runs in. */
	var hostActivity: Activity? = null

	private val activityResultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

	fun getUniActivity(): Activity? = hostActivity

	fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
		activityResultListeners.add(callback)
	}

	fun offAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
		activityResultListeners.remove(callback)
	}

	/** Called by the host with each activity result; every listener registered at that moment hears it. */
	fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		activityResultListeners.toList().forEach { it(requestCode, resultCode, data) }
	}
}
