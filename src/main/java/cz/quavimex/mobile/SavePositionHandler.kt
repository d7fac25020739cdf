package cz.quavimex.mobile

import cz.quavimex.mobile.downloads.DownloadManager
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/// Saves the playback position for `payload.key`.
/// Payload: `{key, seconds, duration}`.
internal suspend fun savePositionHandler(
    downloads: DownloadManager,
    payload: JsonObject,
): JsonElement? {
    // A missing key skips the save; null is returned either way, so callers cannot tell.
    val key = payload.string("key") ?: return null
    // Absent numbers are saved as 0.0.
    downloads.savePosition(key, payload.double("seconds") ?: 0.0, payload.double("duration") ?: 0.0)
    return null
}
