package cz.quavimex.mobile.downloads

import android.util.Log
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

class DownloadManager(
    val root: File,
    private val http: DownloadHttp,
    private val scope: CoroutineScope,
    private val now: () -> String = { isoNow() },
    private val newSessionId: () -> String = { UUID.randomUUID().toString() },
    private val maxRenewals: Int = 20,
) {
    private companion object {
        const val LIBRARY_FILE = "library.json"
        const val PROGRESS_INTERVAL_MS = 700L
        const val TAG = "KinoDownloads"
    }

    /** Seznam se změnil — renderer dostane celý seznam. */
    var onChange: ((List<JsonObject>) -> Unit)? = null

    /** Stav zaneprázdnění a jeho popis. */
    var onBusy: ((Boolean, String) -> Unit)? = null

    private val writeMutex = Mutex()
    private var pump: Job? = null
    private var stopped = false
    private var syncing = false
    private val mutex = Mutex()
    private var library = OfflineLibrary()
    private var currentKey: String? = null

    @Volatile private var lastProgressAt = 0L

    /** Načte knihovnu z disku a ověří, že stažené soubory odpovídají záznamům. */
    suspend fun load() {
        val raw = withContext(Dispatchers.IO) {
            runCatching { File(root, LIBRARY_FILE).readText() }.getOrNull()
        }
        mutex.withLock { library = parseLibrary(raw) }

        for (entry in snapshot().entries) {
            // Only READY entries are checked against the disk. Every other state is kept exactly
            // as parsed.
            if (entry.state != DownloadState.READY) continue
            val file = absolute(entry.video)
            // Null covers both a missing file and a path that isn't a regular file, such as a
            // directory.
            val size = withContext(Dispatchers.IO) { if (file.isFile) file.length() else null }
            when {
                size == null -> {
                    // Soubor na disku chybí.
                    patch(entry.key) {
                        it.copy(
                            state = DownloadState.ERROR,
                            error = "Soubor v telefonu chybí — stáhni ho znovu.",
                        )
                    }
                }

                // A total of 0 or less means the expected size is unknown, so a mismatch can't be
                // judged and the entry stays READY. For example, bytesTotal 0 with a 5 MB file is
                // left alone.
                entry.bytesTotal > 0 && size != entry.bytesTotal -> {
                    // Velikost na disku nesedí s očekávanou — soubor je neúplný nebo poškozený.
                    Log.w(TAG, "${entryLabel(entry)}: na disku $size B, čekalo se ${entry.bytesTotal} B")
                    patch(entry.key) {
                        it.copy(
                            state = DownloadState.ERROR,
                            error = "Soubor je poškozený nebo neúplný — stáhni ho znovu.",
                        )
                    }
                }
            }
        }

        // Saving and emitting happen once, after every entry is checked, so the disk and the
        // renderer never see a half-verified list.
        save()
        emit()
        // The pump starts only after the library is loaded and verified.
        startPump()
        // This runs without being awaited, so load returns before progress syncing ends.
        scope.launch { syncProgress() }
    }

    /** Položky pro renderer v pořadí pro zobrazení. */
    suspend fun items(): List<JsonObject> = sortForDisplay(snapshot().entries).map(::itemJson)

}
