package cz.quavimex.mobile.downloads

import android.util.Log
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DownloadManager(
    private val http: DownloadHttp,
    private val now: () -> String,
    private val newSessionId: () -> String,
) {
    private var currentKey: String? = null
    private var syncing = false

    suspend fun syncProgress() {
        // A sync already in flight makes later calls return at once rather than resend the same
        // entries.
        if (syncing) return
        val entries = unsyncedProgress(snapshot())
        if (entries.isEmpty()) return
        // Set only after the empty check, so the early returns above never leave the flag raised.
        syncing = true
        try {
            val sessionId = newSessionId()
            val beats = buildJsonArray {
                entries.forEachIndexed { index, entry ->
                    add(buildJsonObject {
                        put("sessionId", sessionId)
                        // Sequence restarts at 0 for every new session id and follows the order of
                        // entries.
                        put("clientSeq", index)
                        put("imdbId", entry.imdbId)
                        put("season", entry.season)
                        put("episode", entry.episode)
                        put("ident", entry.ident)
                        // Rounded to whole seconds, e.g. 89.6 becomes 90.
                        put("positionSeconds", Math.round(entry.positionSeconds))
                        put("durationSeconds", Math.round(entry.durationSeconds))
                        put("state", "stopped")
                        put("event", "stop")
                        put("clientTime", entry.positionUpdatedAt)
                    })
                }
            }
            val result = http.json(
                "/klient/heartbeat",
                "POST",
                buildJsonObject { put("beats", beats) },
            )
            // Any other status leaves every entry unsynced for the next call; finally still clears
            // the flag.
            if (result.first != 200) return
            val syncedAt = now()
            entries.forEach { entry ->
                val current = find(snapshot(), entry.key)
                // Only mark entries whose position has not changed since it was sent.
                if (current != null && current.positionUpdatedAt == entry.positionUpdatedAt) {
                    patch(entry.key, syncedAt) {
                        it.copy(progressSynced = true)
                    }
                }
            }
            save()
            emit()
            Log.i("KinoDownloads", "offline postup odeslán na server: ${entries.size} položek")
        } catch (error: Throwable) {
            Log.w("KinoDownloads", "offline postup se nepodařilo odeslat", error)
        } finally {
            syncing = false
        }
    }

    suspend fun heartbeat(beats: JsonArray): JsonObject {
        val (status, body) = http.json(
            "/klient/heartbeat",
            "POST",
            buildJsonObject { put("beats", beats) },
        )
        if (status != 200 || body == null) {
            // Unlike syncProgress, a failure here throws to the caller instead of being logged.
            error("Heartbeat neprošel ($status)")
        }
        return body
    }

    suspend fun pause(key: String) {
        if (find(snapshot(), key) == null) return
        // Only the running transfer is cancelled; pausing another entry just changes its stored
        // state.
        if (currentKey == key) http.cancel()
        patch(key) {
            it.copy(state = DownloadState.PAUSED)
        }
        save()
        emit()
    }

}
