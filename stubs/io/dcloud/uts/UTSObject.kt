/*
 * Stand-in for the uni-app runtime's object types (the host is not served): UTSObject, the base of
 * typed options; UTSJSONObject, a keyed object; UTSArray; UTSCallback, a script function handed to
 * native code; the JsonNotNull marker; and _uO, which builds a UTSJSONObject from pairs.
 */
package io.dcloud.uts

open class UTSObject

open class UTSJSONObject {
	internal val entries = linkedMapOf<String, Any?>()

	operator fun get(key: String): Any? = entries[key]

	operator fun set(key: String, value: Any?) {
		entries[key] = value
	}
}

open class UTSArray<T> : ArrayList<T>()

abstract class UTSCallback {
	/** Native wrapper cached on the callback by the code that receives it. */
	var fnJS: Any? = null

	abstract operator fun invoke(vararg args: Any?): Any?
}

@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
	val result = UTSJSONObject()
	pairs.forEach { (key, value) -> result[key] = value }
	return result
}
