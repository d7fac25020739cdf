package cz.quavimex.mobile.downloads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DownloadManager {

    /**
     * With SupervisorJob, one failed progress save does not cancel the other launched saves.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Time of the last progress sample that was let through the throttle. */
    @Volatile
    private var lastProgressAt = 0L

    /** Stores the new byte counts for [key], then emits and saves the library. */
    suspend fun progress(key: String, bytesDone: Long, bytesTotal: Long) {
        // A total of zero or less counts as unknown and keeps the earlier total instead of wiping
        // it.
        patch(key) { it.copy(bytesDone = bytesDone, bytesTotal = if (bytesTotal > 0) bytesTotal else it.bytesTotal) }
        emit()
        save()
    }

    // ---- JSON shaping ----

    private fun itemJson(entry: OfflineEntry): JsonObject = buildJsonObject {
        put("imdbId", entry.imdbId)
        put("season", entry.season)
        put("episode", entry.episode)
        put("ident", entry.ident)
        put("title", entry.title)
        put("episodeName", entry.episodeName)
        put("label", entryLabel(entry))
        put("status", describeState(entry))
        put("state", entry.state.wire)
        put("percent", progressPercent(entry))
        put("type", entry.type)
        put("year", entry.year)
        put("bytesDone", entry.bytesDone)
        put("bytesTotal", entry.bytesTotal)
        put("positionSeconds", entry.positionSeconds)
        put("durationSeconds", entry.durationSeconds)
        put("positionUpdatedAt", entry.positionUpdatedAt)
        // A path is given only when the download is READY, so partial files are never exposed for
        // playback.
        put("videoPath", if (entry.state == DownloadState.READY) absolute(entry.video)?.path else null)
        put("posterPath", entry.poster?.let { "$OFFLINE_PREFIX/$it" })
    }

    // ---- Entry update helpers ----

    private fun markDownloading(e: OfflineEntry) =
        e.copy(state = DownloadState.DOWNLOADING, error = null)

    /** Progress callback for [key]; samples closer together than the minimum interval are dropped. */
    private fun throttledProgress(key: String): (Long, Long) -> Unit = { done, total ->
        val now = System.currentTimeMillis()
        if (now - lastProgressAt >= PROGRESS_EMIT_MIN_INTERVAL_MS) {
            // The timestamp is taken as the sample passes, before the save runs, so the next one
            // can only pass 700 ms later. Dropped samples are never replayed, so the stored
            // bytesDone can lag until a later sample or a final mark updates it.
            lastProgressAt = now
            scope.launch { progress(key, done, total) }
        }
    }

    /** Finished download: [at] bytes written, [total] is used as the size when it is known. */
    private fun markReady(at: Long, total: Long) = { e: OfflineEntry ->
        e.copy(
            state = DownloadState.READY,
            bytesDone = at,
            bytesTotal = if (total > 0) total else at,
            error = null,
        )
    }

    /** Stopped download: pauses it only if [before] was downloading. */
    private fun markPaused(at: Long, before: OfflineEntry?) = { e: OfflineEntry ->
        e.copy(
            state = if (before?.state == DownloadState.DOWNLOADING) DownloadState.PAUSED else e.state,
            bytesDone = at,
        )
    }

    /**
     * Zero means unknown, so the next positive total is stored.
     */
    private fun resetProgress() = { e: OfflineEntry ->
        e.copy(bytesDone = 0, bytesTotal = 0)
    }

    private companion object {
        private const val OFFLINE_PREFIX = "https://appassets.androidplatform.net/downloads"
        private const val PROGRESS_EMIT_MIN_INTERVAL_MS = 700L
    }
}
