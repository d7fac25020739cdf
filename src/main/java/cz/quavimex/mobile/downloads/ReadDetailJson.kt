/*
 * Parses file text into JSON; any read or parse failure yields null.
 */
package cz.quavimex.mobile.downloads

import java.io.File

import kotlinx.serialization.json.JsonElement

internal suspend fun readDetailJson(file: File): JsonElement? {
    return try {
        libraryJson.parseToJsonElement(file.readText())
    } catch (error: Throwable) {
        null
    }
}
