package cz.quavimex.mobile

import cz.quavimex.mobile.downloads.DownloadManager
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/// Returns the local download matching the payload, or JsonNull if there is none.
/// Payload: `{imdbId,season,episode}`.
internal suspend fun downloadLocalHandler(
    downloads: DownloadManager,
    payload: JsonObject,
): JsonElement {
    // Missing fields fall back to defaults instead of returning early, so the lookup always runs,
    // even for an empty payload.
    val imdbId = payload.string("imdbId") ?: ""
    val season = payload.int("season") ?: 0
    val episode = payload.int("episode") ?: 0
    return downloads.localFor(imdbId, season, episode) ?: JsonNull
}
