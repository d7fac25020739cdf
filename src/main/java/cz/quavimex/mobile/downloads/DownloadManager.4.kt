package cz.quavimex.mobile.downloads

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

// This file shows a middle section of DownloadManager. It covers resuming a download,
// removing one entry or a whole title, and looking up a finished local item.
// Members used here but declared in other sections:
//   private suspend fun snapshot(): OfflineLibrary
//   private suspend fun patch(key: String, s1: String? = ..., function: (OfflineEntry) -> OfflineEntry)
//   private suspend fun emit()
//   private suspend fun save()
//   private fun startPump()
//   private fun itemJson(entry: OfflineEntry): JsonObject
class DownloadManager(
    internal val root: File,
    private val http: DownloadHttp,
    private val scope: CoroutineScope,
) {

    private var currentKey: String? = null

    private val mutex = Mutex()
    private var library = OfflineLibrary()

    // ── controls ─────────────────────────────────────────────────────────

    suspend fun resume(key: String) {
        val state = snapshot()
        val entry = state.find(key) ?: return
        // Finished and in-progress entries are left alone; any other state, including a failed
        // one, is requeued.
        if (entry.state == DownloadState.READY ||
            entry.state == DownloadState.DOWNLOADING
        ) return
        // Requeue and clear the previous failure.
        patch(key) { it.copy(state = DownloadState.QUEUED, error = null) }
        save()
        emit()
        startPump()
    }

    suspend fun remove(key: String) {
        val entry = snapshot().find(key) ?: return
        // Only the entry currently transferring needs its request cancelled before its files are
        // deleted.
        if (currentKey == key) http.cancel()
        mutex.withLock {
            library = library.remove(key)
        }
        save()
        emit()
        // Files go only after the entry has left the saved library; a failed delete is ignored.
        withContext(Dispatchers.IO) {
            File(root, entryDir(entry.imdbId, entry.season, entry.episode))
                .deleteRecursively()
        }
        // Restart the pump, since the removed entry may have been the one running.
        startPump()
    }

    suspend fun removeTitle(imdbId: String) {
        val entries = snapshot().entries.filter { it.imdbId == imdbId }
        if (entries.isEmpty()) return
        if (entries.any { it.key == currentKey }) http.cancel()
        mutex.withLock { library = library.removeTitle(imdbId) }
        save()
        emit()
        withContext(Dispatchers.IO) {
            // One directory per title holds every season and episode, so one delete clears them
            // all.
            File(root, sanitizeSegment(imdbId)).deleteRecursively()
        }
        startPump()
    }

    // ── queries ──────────────────────────────────────────────────────────

    suspend fun localFor(imdbId: String, season: Int, episode: Int): JsonObject? {
        val entry = snapshot().find(entryKey(imdbId, season, episode))
        // Queued or partial downloads don't count as local.
        if (entry == null || entry.state != DownloadState.READY) return null
        return itemJson(entry)
    }

}
