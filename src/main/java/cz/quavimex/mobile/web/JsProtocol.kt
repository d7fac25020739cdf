/*
 * Builds JavaScript statements that hand results and events to the page's window.__kino object.
 * Each string is encoded as a JSON literal so it can sit inside script source. The window.__kino
 * && guard makes a statement do nothing when that object is absent.
 */
package cz.quavimex.mobile.web

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@OptIn(ExperimentalSerializationApi::class)
private val json = Json {
	encodeDefaults = true
	explicitNulls = false
}

// U+2028 and U+2029 are valid in JSON but break JavaScript string literals.
fun jsStringLiteral(value: String): String =
	json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(value))
		.replace("\u2028", "\\u2028")
		.replace("\u2029", "\\u2029")

/**
 * The payload's JSON text is sent as a string literal, so the page receives text, and a null
 * payload becomes an empty string.
 */
private fun payloadLiteral(payload: JsonElement?): String = jsStringLiteral((payload ?: "").toString())

fun jsSettle(id: String, ok: Boolean, payload: JsonElement?): String =
	"window.__kino && window.__kino.settle(${jsStringLiteral(id)}, $ok, ${payloadLiteral(payload)});"

fun jsEmit(channel: String, payload: JsonElement?): String =
	"window.__kino && window.__kino.emit(${jsStringLiteral(channel)}, ${payloadLiteral(payload)});"
