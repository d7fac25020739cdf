package cz.quavimex.mobile.downloads

import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.File

// This file shows part 5 of 9 of the DownloadManager class. This part reads the
// library snapshot, answers detail and local-video lookups, persists the library
// to disk and pushes change and busy notifications to the listeners.
//
// Members used here and declared in other parts:
//   private fun itemJson(entry: OfflineEntry): JsonObject
class DownloadManager(
    internal val root: File,
    private val http: DownloadHttp,
    private val scope: CoroutineScope,
    private val now: () -> String,
    library: OfflineLibrary,
) {
    private var onBusy: ((Boolean, String) -> Unit)? = null
    private var onChange: ((List<JsonObject>) -> Unit)? = null
    private var stopped = false
    private val mutex = Mutex()
    private var library: OfflineLibrary = library
    private val writeMutex = Mutex()

    private companion object

    suspend fun detailFor(key: String): JsonElement? {
        // A missing entry, no detail path, or unreadable or invalid JSON all give null.
        val entry = find(snapshot(), key) ?: return null
        val file = absolute(entry.detail) ?: return null
        return withContext(Dispatchers.IO) {
            runCatching { libraryJson.parseToJsonElement(file.readText()) }.getOrNull()
        }
    }

    suspend fun isLocalVideo(path: String): Boolean {
        val entries = snapshot().entries
        return withContext(Dispatchers.IO) {
            // Canonical files let different spellings of one path, such as relative segments or
            // symlinks, still match. An unparseable path counts as not local.
            val target = runCatching {
                Uri.parse(path).path?.let(::File)?.canonicalFile
            }.getOrNull() ?: return@withContext false
            entries.any { entry ->
                runCatching {
                    // An entry whose path can't be resolved counts as no match.
                    absolute(entry.video)?.canonicalFile == target
                }.getOrDefault(false)
            }
        }
    }

    suspend fun close() {
        stopped = true
        http.cancel()
        save()
    }

    private suspend fun snapshot(): OfflineLibrary = mutex.withLock { library }

    /**
     * The stamp defaults to now() and is taken before the lock is held.
     */
    private suspend fun patch(
        key: String,
        stamp: String = now(),
        change: (OfflineEntry) -> OfflineEntry,
    ) {
        mutex.withLock {
            library = library.patch(key, stamp, change)
        }
    }

    internal fun absolute(relative: String?): File? =
        if (relative != null) File(root, relative) else null

    private suspend fun emit() {
        val entries = snapshot().entries
        onChange?.invoke(sortForDisplay(entries).map { itemJson(it) })
        // Only the first downloading entry is named; queued entries are just counted.
        val active = entries.firstOrNull { it.state == DownloadState.DOWNLOADING }
        val queued = entries.count { it.state == DownloadState.QUEUED }
        onBusy?.invoke(
            active != null || queued > 0,
            when {
                active != null -> "${entryLabel(active)} \u2014 ${describeState(active)}"
                queued > 0 -> "Ve frontě: $queued"
                else -> "Hotovo"
            },
        )
    }

    private suspend fun save() {
        val content = mutex.withLock {
            libraryJson.encodeToString(OfflineLibrary.serializer(), library)
        }
        withContext(Dispatchers.IO) {
            // writeMutex keeps two saves from using the temp file at once. The JSON is encoded
            // earlier under mutex, so library updates aren't held up by the disk write.
            writeMutex.withLock {
                runCatching {
                    root.mkdirs()
                    // Write to a temporary file first, then move it over the library file.
                    val temp = File(root, "library.json.tmp")
                    temp.writeText(content)
                    // renameTo can return false, for example when the target can't be replaced.
                    // The content is then written straight to library.json and the temp file
                    // removed.
                    if (!temp.renameTo(File(root, "library.json"))) {
                        File(root, "library.json").writeText(content)
                        temp.delete()
                    }
                }.onFailure {
                    Log.w("KinoDownloads", "rejstřík stažených se nepodařilo uložit", it)
                }
            }
        }
    }
}
