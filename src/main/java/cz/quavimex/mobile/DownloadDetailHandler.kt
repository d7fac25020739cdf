package cz.quavimex.mobile

import cz.quavimex.mobile.downloads.DownloadManager
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/// Returns the download detail for `payload.key`, or JsonNull if the key is
/// missing or there is no detail.
internal suspend fun downloadDetailHandler(
    downloads: DownloadManager,
    payload: JsonObject,
): JsonElement {
    // Without a key the manager is never queried; the result matches a lookup that finds nothing.
    val key = payload.string("key") ?: return JsonNull
    return downloads.detailFor(key) ?: JsonNull
}
