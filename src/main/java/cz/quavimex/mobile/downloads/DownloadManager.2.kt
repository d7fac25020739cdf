package cz.quavimex.mobile.downloads

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File

class DownloadManager(
    private val root: File,
    private val scope: CoroutineScope,
    private val now: () -> String
) {

    private companion object {
        private const val TAG = "KinoDownloads"
    }

    private val mutex = Mutex()

    private var library = OfflineLibrary()

    suspend fun add(request: DownloadRequest) {
        val key = entryKey(request.imdbId, request.season, request.episode)
        val existing = find(snapshot(), key)
        // A finished download is never re-added or reset; requesting it again returns before
        // anything is written.
        if (existing != null && existing.state == DownloadState.READY) return

        val fresh = newEntry(request, now())
        // The playback position always carries over; downloaded bytes only when the same file is requested again.
        val merged = when {
            existing == null -> fresh
            existing.ident == request.ident -> fresh.copy(
                bytesDone = existing.bytesDone,
                bytesTotal = existing.bytesTotal,
                positionSeconds = existing.positionSeconds,
                durationSeconds = existing.durationSeconds,
                positionUpdatedAt = existing.positionUpdatedAt,
                positionSynced = existing.positionSynced
            )
            else -> fresh.copy(
                positionSeconds = existing.positionSeconds,
                durationSeconds = existing.durationSeconds,
                positionUpdatedAt = existing.positionUpdatedAt,
                positionSynced = existing.positionSynced
            )
        }

        mutex.withLock {
            library = upsert(library, merged)
        }
        // mkdirs is blocking file I/O, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            File(root, entryDir(merged.imdbId, merged.season, merged.episode)).mkdirs()
        }
        save()
        emit()

        // A metadata failure is only logged, so the entry stays saved and the download pump still
        // starts.
        runCatching { fetchMetadata(key) }
            .exceptionOrNull()
            ?.let { Log.w(TAG, "metadata pro offline se nepovedla", it) }

        startPump()
    }

    suspend fun savePosition(key: String, positionSeconds: Double, durationSeconds: Double) {
        // Negative positions and unknown keys are ignored, so this never creates an entry.
        if (positionSeconds < 0.0) return
        if (find(snapshot(), key) == null) return

        patch(key) { entry ->
            entry.copy(
                positionSeconds = positionSeconds,
                durationSeconds = if (durationSeconds > 0.0) durationSeconds else entry.durationSeconds,
                positionUpdatedAt = now(),
                positionSynced = false
            )
        }
        save()
        emit()

        // Sync runs in the outer scope, so the caller does not wait for it; positionSynced = false
        // marks the entry as pending until then.
        scope.launch { syncProgress() }
    }
}
