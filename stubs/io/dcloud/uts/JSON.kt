/*
 * Stand-in for the uni-app runtime's JSON, Date, Math, console and number helpers (the host is not
 * served). JSON hands the text work to org.json; typed UTSObject options are written from their
 * fields, functions left out.
 */
package io.dcloud.uts

import java.lang.reflect.Modifier

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JSON {
	fun stringify(value: Any?): String = toJson(value).toString()

	fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

	private fun toJson(value: Any?): Any = when (value) {
		null -> JSONObject.NULL
		is String, is Boolean, is Number -> value
		is Map<*, *> -> JSONObject().also { json -> value.forEach { (k, v) -> putField(json, k.toString(), v) } }
		is Iterable<*> -> JSONArray().also { json -> value.forEach { json.put(toJson(it)) } }
		is Array<*> -> toJson(value.asList())
		is UTSObject, is UTSJSONObject -> objectToJson(value)
		else -> value.toString()
	}

	private fun objectToJson(value: Any): JSONObject {
		val json = JSONObject()
		if (value is UTSJSONObject) {
			value.entries.forEach { (k, v) -> putField(json, k, v) }
		}
		var type: Class<*>? = value.javaClass
		while (type != null && type != UTSObject::class.java && type != UTSJSONObject::class.java) {
			for (field in type.declaredFields) {
				if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
				field.isAccessible = true
				putField(json, field.name, field.get(value))
			}
			type = type.superclass
		}
		return json
	}

	private fun putField(json: JSONObject, name: String, value: Any?) {
		// Like JavaScript's JSON.stringify, undefined values and functions are left out.
		if (value == null || value is Function<*> || value is UTSCallback) return
		json.put(name, toJson(value))
	}

	private fun fromJson(value: Any?): Any? = when (value) {
		JSONObject.NULL -> null
		is JSONObject -> UTSJSONObject().also { result ->
			value.keys().forEach { key -> result[key] = fromJson(value.get(key)) }
		}
		is JSONArray -> UTSArray<Any?>().also { result ->
			for (i in 0 until value.length()) result.add(fromJson(value.get(i)))
		}
		else -> value
	}
}

object Date {
	fun now(): Number = System.currentTimeMillis()
}

object Math {
	fun floor(x: Number): Number = kotlin.math.floor(x.toDouble())

	fun random(): Number = kotlin.random.Random.nextDouble()
}

object console {
	fun error(vararg args: Any?) {
		System.err.println(args.joinToString(" ") { if (it is UTSJSONObject) JSON.stringify(it) else it.toString() })
	}
}

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** A number in the given radix, whole numbers without a fraction, as JavaScript writes them. */
fun Any?.toString(radix: Number): String {
	if (this !is Number) return toString()
	val value = toDouble()
	return if (value == kotlin.math.floor(value) && !value.isInfinite()) {
		java.lang.Long.toString(value.toLong(), radix.toInt())
	} else {
		value.toString()
	}
}

fun Any?.toString_number_nullable(radix: Number = 10): String? = this?.toString(radix)
