// Stands in for the uni-app runtime (io.dcloud.uts), the host app's SDK, which no reachable registry serves.
package io.dcloud.uts

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}

fun String.includes(searchString: String): Boolean = this.contains(searchString)

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

/** A function of the app's JS, handed in by the host; here a Kotlin function plays it. */
open class UTSCallback(private val function: (Array<out Any?>) -> Unit) {
	fun invoke(vararg args: Any?) {
		function(args)
	}
}
