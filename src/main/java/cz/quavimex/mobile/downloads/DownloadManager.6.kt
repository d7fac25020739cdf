package cz.quavimex.mobile.downloads

import java.io.File
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Fetches a title's metadata and artwork into the offline library, and issues a stream link.
// Members used here and declared elsewhere in this class:
//   private suspend fun snapshot(): OfflineLibrary
//   private suspend fun patch(key: String, s1: String? = null, function: (OfflineEntry) -> OfflineEntry)
//   private suspend fun emit()
//   private suspend fun save()
class DownloadManager(
    /** Where offline files and the library index live. */
    private val root: File,
    private val http: DownloadHttp,
    private val scope: CoroutineScope,
) {

    private companion object

    /**
     * Downloads the title's detail JSON and poster next to its offline files and records
     * their relative paths (and the episode name, if still missing) on the library entry.
     */
    private suspend fun fetchMetadata(key: String) {
        val library = snapshot()
        val entry = find(library, key) ?: return

        val response = http.json(
            "/klient/offline/title/${entry.imdbId}" +
                "?season=${entry.season}&episode=${entry.episode}"
        )
        val (status, body) = response
        // A non-200 reply or a missing body records nothing.
        if (status != 200) return
        if (body == null) return

        var detail: String? = null
        val json = body["detail"]
        if (json != null && json !is JsonNull) {
            val rel = sanitizeSegment(entry.imdbId) + "/detail.json"
            withContext(Dispatchers.IO) {
                val f = File(root, rel)
                f.parentFile?.mkdirs()
                f.writeText(json.toString())
            }
            detail = rel
        }

        val posterUrl = body["posterUrl"]?.jsonPrimitiveOrNull()
        var poster: String? = null
        if (!posterUrl.isNullOrBlank()) {
            val rel = sanitizeSegment(entry.imdbId) + "/poster.jpg"
            val fetched = http.file(posterUrl, File(root, rel))
            // The poster path is recorded only when the download reports success.
            if (fetched) {
                poster = rel
            }
        }

        val episodeName = body["episodeName"]?.jsonPrimitiveOrNull()
        // When nothing new came back, skip patch, save and emit so the stored entry stays
        // unchanged.
        if (detail == null && poster == null && episodeName == null) return

        // New file paths replace older ones, and a null (skipped or failed) keeps the old value.
        // The episode name is only filled in when still missing.
        patch(key) {
            it.copy(
                detail = detail ?: it.detail,
                poster = poster ?: it.poster,
                episodeName = it.episodeName ?: episodeName,
            )
        }
        // Listeners are notified only after save returns.
        save()
        emit()
    }

    private suspend fun link(ident: String, renewal: Boolean):
        Result<String> {
        val body =
            buildJsonObject {
                put("ident", ident)
                put("renewal", renewal)
            }

        val response = http.json("/klient/stream", "POST", body)
        val (status, json) = response
        val url = json?.get("url")?.jsonPrimitiveOrNull()
        // A 200 reply without a non-blank url still counts as failure.
        if (status == 200 && !url.isNullOrBlank()) {
            return Result.success(url)
        }
        // The server's message is preferred. The fallback includes the status code.
        val message = json?.get("message")?.jsonPrimitiveOrNull() ?: "Odkaz se nepodařilo vydat ($status)"
        return Result.failure(IllegalStateException(message))
    }
}
