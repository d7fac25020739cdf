@file:JvmName("WebStreamLinksKt")

package cz.quavimex.mobile.player

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Without this check, a JSON null would yield the text "null".
 */
internal fun JsonPrimitive.contentOrNull(): String? = if (this is JsonNull) null else content
