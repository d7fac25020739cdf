package cz.quavimex.mobile.downloads

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonPrimitive

internal fun JsonElement.jsonPrimitiveOrNull(): String? {
    return try {
        val content = jsonPrimitive.content
        // JsonNull's content is the text "null", so it is rejected explicitly; empty strings also
        // count as absent.
        if (content.isNotEmpty() && this !is JsonNull) content else null
    } catch (error: Throwable) {
        null
    }
}

fun isoNow(): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    // The literal 'Z' suffix is only correct in UTC.
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(Date())
}
