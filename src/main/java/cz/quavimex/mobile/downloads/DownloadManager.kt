/*
 * Keeps an offline library of episode downloads, stored as JSON under root, and reports the sorted
 * list and a busy state to onChange and onBusy. Public calls change the immutable OfflineLibrary
 * value under mutex, then call save and emit. save serializes under the same lock and writes the
 * file under writeMutex. A single pump job takes queued entries one at a time: run gets a stream
 * link, downloads into a .part file through http.video, renews the link or backs off depending on
 * the outcome, and renames the file on success. Playback positions are sent in heartbeat batches,
 * and an entry is marked synced only if it has not changed since it was sent.
 */
package cz.quavimex.mobile.downloads

import android.net.Uri
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The now and newSessionId arguments can be replaced, so timestamps and session ids can be fixed.
 * maxRenewals limits how many times one run call may renew its link.
 */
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
        /**
         * itemJson joins relative poster paths to this prefix, so the renderer receives a URL
         * rather than a file path.
         */
        private const val OFFLINE_PREFIX = "https://appassets.androidplatform.net/downloads"
        /**
         * This is the minimum gap, in milliseconds, between progress samples that
         * throttledProgress lets through.
         */
        private const val PROGRESS_EMIT_MIN_INTERVAL_MS = 700L
    }

    /** Seznam se změnil — renderer dostane celý seznam. */
    var onChange: ((List<JsonObject>) -> Unit)? = null

    /** Stav zaneprázdnění a jeho popis. */
    var onBusy: ((Boolean, String) -> Unit)? = null

    // This lock is separate from mutex, so disk writes never hold the library lock. It also stops
    // two saves from writing the temporary file at the same time.
    private val writeMutex = Mutex()

    /** Běžící smyčka stahovače. Skončí po vyčerpání fronty nebo po nastavení [stopped]. */
    private var pump: Job? = null
    // Only close sets this flag. startPump, the pump loop and run all check it, so after close no
    // new download starts.
    private var stopped = false
    // This flag is true while a heartbeat batch is being sent, so a second syncProgress call
    // returns at once.
    private var syncing = false
    // This lock guards library. Reads go through snapshot, and each write replaces the whole
    // value.
    private val mutex = Mutex()
    private var library = OfflineLibrary()

    /** Právě stahovaný díl. */
    private var currentKey: String? = null

    /** Time of the last progress sample that was let through the throttle. */
    @Volatile
    private var lastProgressAt = 0L

    /** Načte knihovnu z disku a ověří, že stažené soubory odpovídají záznamům. */
    suspend fun load() {
        // A missing or unreadable file gives null, and that null is passed to parseLibrary.
        val raw = withContext(Dispatchers.IO) {
            runCatching { File(root, LIBRARY_FILE).readText() }.getOrNull()
        }
        // Any method called before load works on the default OfflineLibrary(), and its save would
        // overwrite the file on disk.
        mutex.withLock { library = parseLibrary(raw) }

        // The loop runs over one snapshot, so the patches it makes do not change what it iterates.
        for (entry in snapshot().entries) {
            if (entry.state != DownloadState.READY) continue
            val size = withContext(Dispatchers.IO) { fileSizeOrNull(absolute(entry.video)) }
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

                // A bytesTotal of zero or less means the size is unknown, so only the file's
                // presence is checked. For example, 1000 B expected and 900 B on disk marks the
                // entry ERROR.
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

        // The ERROR states found above are saved and shown, waiting downloads resume, and unsent
        // positions are sent.
        save()
        emit()
        startPump()
        // The sync is launched on scope, so load does not wait for the network.
        scope.launch { syncProgress() }
    }

    /** Položky pro renderer v pořadí pro zobrazení. */
    suspend fun items(): List<JsonObject> = sortForDisplay(snapshot().entries).map(::itemJson)


    // Entries are keyed by imdbId, season and episode. A READY entry is left alone, so adding it
    // again never downloads it again.
    suspend fun add(request: DownloadRequest) {
        val key = entryKey(request.imdbId, request.season, request.episode)
        val existing = snapshot().find(key)
        if (existing != null && existing.state == DownloadState.READY) return

        val fresh = newEntry(request, now())
        // The playback position always carries over; downloaded bytes only when the same file is requested again.
        val merged = when {
            // With the same ident, download resumes from the stored bytesDone. With a different
            // ident, the byte counts come from newEntry, but the playback position is kept.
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
            // upsert replaces any entry that has the same key.
            library = library.upsert(merged)
        }
        withContext(Dispatchers.IO) {
            // The episode directory is created before the pump can write a .part file into it.
            File(root, entryDir(merged.imdbId, merged.season, merged.episode)).mkdirs()
        }
        save()
        emit()

        // A metadata failure is only logged. The pump starts only after this request returns,
        // successfully or not.
        runCatching { fetchMetadata(key) }
            .exceptionOrNull()
            ?.let { Log.w(TAG, "metadata pro offline se nepovedla", it) }

        startPump()
    }

    suspend fun savePosition(key: String, positionSeconds: Double, durationSeconds: Double) {
        // A negative position is ignored. A duration of zero or less keeps the stored duration.
        if (positionSeconds < 0.0) return
        if (snapshot().find(key) == null) return

        // Setting positionSynced to false is what makes syncProgress pick this entry up.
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

        scope.launch { syncProgress() }
    }

    // Sends every unsynced position in one heartbeat batch under a single session id. Each beat's
    // clientSeq is its index in the batch.
    suspend fun syncProgress() {
        if (syncing) return
        val entries = snapshot().unsyncedProgress()
        if (entries.isEmpty()) return
        syncing = true
        try {
            val sessionId = newSessionId()
            val beats = buildJsonArray {
                entries.forEachIndexed { index, entry ->
                    add(buildJsonObject {
                        put("sessionId", sessionId)
                        put("clientSeq", index)
                        put("imdbId", entry.imdbId)
                        put("season", entry.season)
                        put("episode", entry.episode)
                        put("ident", entry.ident)
                        // Math.round on a Double gives a Long, so 12.6 s is sent as 13.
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
            // On a status other than 200, nothing is marked synced, finally clears syncing, and
            // the entries are sent again on the next call.
            if (result.first != 200) return
            val syncedAt = now()
            // If savePosition ran during the request, positionUpdatedAt differs, the entry stays
            // unsynced, and the newer position is sent later.
            entries.forEach { entry ->
                val current = snapshot().find(entry.key)
                // Only mark entries whose position has not changed since it was sent.
                if (current != null && current.positionUpdatedAt == entry.positionUpdatedAt) {
                    // The same syncedAt stamp is passed for every entry patched in this batch.
                    patch(entry.key, syncedAt) {
                        it.copy(positionSynced = true)
                    }
                }
            }
            save()
            emit()
            Log.i(TAG, "offline postup odeslán na server: ${entries.size} položek")
        } catch (error: Throwable) {
            // Any error, including one from http.json, is logged and swallowed, so callers
            // launched on scope never see it.
            Log.w(TAG, "offline postup se nepodařilo odeslat", error)
        } finally {
            syncing = false
        }
    }

    // Forwards the caller's beats unchanged and returns the response body. A status other than
    // 200, or a missing body, throws IllegalStateException through error().
    suspend fun heartbeat(beats: JsonArray): JsonObject {
        val (status, body) = http.json(
            "/klient/heartbeat",
            "POST",
            buildJsonObject { put("beats", beats) },
        )
        if (status != 200 || body == null) {
            error("Heartbeat neprošel ($status)")
        }
        return body
    }

    suspend fun pause(key: String) {
        if (snapshot().find(key) == null) return
        // The transfer is cancelled only when this entry is the one downloading. The state becomes
        // PAUSED either way.
        if (currentKey == key) http.cancel()
        patch(key) {
            it.copy(state = DownloadState.PAUSED)
        }
        save()
        emit()
    }


    // ── controls ─────────────────────────────────────────────────────────

    suspend fun resume(key: String) {
        val entry = snapshot().find(key) ?: return
        // READY and DOWNLOADING entries are ignored. Any other state goes back to QUEUED.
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
        if (currentKey == key) http.cancel()
        // The entry is removed and saved before its files are deleted, so the library never lists
        // files that are already gone.
        mutex.withLock {
            library = library.remove(key)
        }
        save()
        emit()
        withContext(Dispatchers.IO) {
            File(root, entryDir(entry.imdbId, entry.season, entry.episode))
                .deleteRecursively()
        }
        // The pump restarts so the next queued entry proceeds after a cancelled transfer.
        startPump()
    }

    suspend fun removeTitle(imdbId: String) {
        val entries = snapshot().entries.filter { it.imdbId == imdbId }
        if (entries.isEmpty()) return
        // If any episode of the title is downloading, its transfer is cancelled first.
        if (entries.any { it.key == currentKey }) http.cancel()
        mutex.withLock { library = library.removeTitle(imdbId) }
        save()
        emit()
        withContext(Dispatchers.IO) {
            // This deletes the title directory, where fetchMetadata also stores detail.json and
            // poster.jpg.
            File(root, sanitizeSegment(imdbId)).deleteRecursively()
        }
        startPump()
    }

    // ── queries ──────────────────────────────────────────────────────────

    suspend fun localFor(imdbId: String, season: Int, episode: Int): JsonObject? {
        val entry = snapshot().find(entryKey(imdbId, season, episode))
        // Only READY entries count as playable locally.
        if (entry == null || entry.state != DownloadState.READY) return null
        return itemJson(entry)
    }


    // Returns null when the entry, its detail path or the parsed file is missing, or when reading
    // or parsing fails.
    suspend fun detailFor(key: String): JsonElement? {
        val entry = snapshot().find(key) ?: return null
        val file = absolute(entry.detail) ?: return null
        return withContext(Dispatchers.IO) {
            runCatching { libraryJson.parseToJsonElement(file.readText()) }.getOrNull()
        }
    }

    suspend fun isLocalVideo(path: String): Boolean {
        val entries = snapshot().entries
        return withContext(Dispatchers.IO) {
            val target = runCatching {
                // Uri.parse(path).path drops any scheme. Comparing canonical files makes relative
                // segments and symlinks resolve to the same File.
                Uri.parse(path).path?.let(::File)?.canonicalFile
            }.getOrNull() ?: return@withContext false
            // Resolving any single entry can fail; that entry then counts as no match, and the
            // other entries are still checked.
            entries.any { entry ->
                runCatching {
                    absolute(entry.video)?.canonicalFile == target
                }.getOrDefault(false)
            }
        }
    }

    suspend fun close() {
        // close sets stopped and cancels the current transfer, but it does not cancel scope;
        // coroutines already launched keep running.
        stopped = true
        http.cancel()
        save()
    }

    // The returned value is immutable and is used outside the lock, so it may be out of date after
    // the caller suspends.
    private suspend fun snapshot(): OfflineLibrary = mutex.withLock { library }

    // The default stamp is now(), evaluated on each call.
    private suspend fun patch(
        key: String,
        stamp: String = now(),
        change: (OfflineEntry) -> OfflineEntry,
    ) {
        mutex.withLock {
            library = library.patch(key, stamp, change)
        }
    }

    // A relative path is resolved under root, and null stays null.
    internal fun absolute(relative: String?): File? =
        if (relative != null) File(root, relative) else null

    private suspend fun emit() {
        val entries = snapshot().entries
        onChange?.invoke(sortForDisplay(entries).map { itemJson(it) })
        // For example, with nothing downloading and 3 entries queued, busy is true and the text
        // shows the queue count.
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
        // The content is encoded under mutex, so the file always reflects one complete library
        // state.
        val content = mutex.withLock {
            libraryJson.encodeToString(OfflineLibrary.serializer(), library)
        }
        withContext(Dispatchers.IO) {
            writeMutex.withLock {
                runCatching {
                    root.mkdirs()
                    // Write to a temporary file first, then move it over the library file.
                    val temp = File(root, "$LIBRARY_FILE.tmp")
                    temp.writeText(content)
                    // renameTo signals failure by returning false, not by throwing. The fallback
                    // writes the library file directly and then removes the temporary file.
                    if (!temp.renameTo(File(root, LIBRARY_FILE))) {
                        File(root, LIBRARY_FILE).writeText(content)
                        temp.delete()
                    }
                }.onFailure {
                    // Write failures are only logged, and the in-memory library stays as it is.
                    Log.w(TAG, "rejstřík stažených se nepodařilo uložit", it)
                }
            }
        }
    }

    /**
     * Downloads the title's detail JSON and poster next to its offline files and records
     * their relative paths (and the episode name, if still missing) on the library entry.
     */
    private suspend fun fetchMetadata(key: String) {
        // The entry may have been removed while the request was pending, so the patch below relies
        // on patch's handling of a missing key.
        val entry = snapshot().find(key) ?: return

        val (status, body) = http.json(
            "/klient/offline/title/${entry.imdbId}" +
                "?season=${entry.season}&episode=${entry.episode}"
        )
        if (status != 200) return
        if (body == null) return

        var detail: String? = null
        val json = body["detail"]
        // A detail that is JsonNull is skipped. Any other value is saved as its raw JSON text.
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
            // http.file returns a Boolean, and the poster path is recorded only when it is true.
            val fetched = http.file(posterUrl, File(root, rel))
            if (fetched) {
                poster = rel
            }
        }

        val episodeName = body["episodeName"]?.jsonPrimitiveOrNull()
        // If the response gave nothing usable, the entry is left untouched.
        if (detail == null && poster == null && episodeName == null) return

        // A new detail or poster replaces the old one, but an episodeName already stored wins over
        // the fetched one.
        patch(key) {
            it.copy(
                detail = detail ?: it.detail,
                poster = poster ?: it.poster,
                episodeName = it.episodeName ?: episodeName,
            )
        }
        save()
        emit()
    }

    // The renewal flag goes to the server. Success requires status 200 and a non-blank url.
    // Otherwise the result carries the server's message, or a fallback that includes the status.
    private suspend fun link(ident: String, renewal: Boolean):
        Result<String> {
        val body =
            buildJsonObject {
                put("ident", ident)
                put("renewal", renewal)
            }

        val (status, json) = http.json("/klient/stream", "POST", body)
        val url = json?.get("url")?.jsonPrimitiveOrNull()
        if (status == 200 && !url.isNullOrBlank()) {
            return Result.success(url)
        }
        val message = json?.get("message")?.jsonPrimitiveOrNull() ?: "Odkaz se nepodařilo vydat ($status)"
        return Result.failure(IllegalStateException(message))
    }

    /**
     * Spustí stahovací smyčku, pokud už neběží. Smyčka bere díly z fronty
     * po jednom a po jejím skončení ohlásí stav.
     */
    private fun startPump() {
        // At most one pump job runs at a time, and nothing starts after close.
        if (stopped) return
        if (pump?.isActive == true) return
        pump = scope.launch {
            while (!stopped) {
                // The loop ends when nextQueued returns null. The final emit then reports the
                // finished state.
                val next = snapshot().nextQueued() ?: break
                // currentKey lets pause, remove and removeTitle cancel the transfer for exactly
                // this entry.
                currentKey = next.key
                try {
                    run(next.key)
                } catch (t: Throwable) {
                    val message = t.message ?: "neznámá chyba"
                    fail(next.key, message)
                } finally {
                    currentKey = null
                }
            }
            emit()
        }
    }

    /** Označí díl jako chybný, uloží knihovnu a ohlásí stav. */
    private suspend fun fail(key: String, message: String) {
        Log.w(TAG, "stahování $key selhalo: $message")
        patch(key) { it.copy(state = DownloadState.ERROR, error = message) }
        save()
        emit()
    }

    // Downloads one entry, retries or renews its link on failure, and records the outcome.
    private suspend fun run(key: String) {
        val entry = snapshot().find(key) ?: return
        // DOWNLOADING is emitted but not saved here.
        patch(key, change = ::markDownloading)
        emit()
        val videoFile = absolute(entry.video) ?: return
        val partFile = File(videoFile.path + ".part")
        withContext(Dispatchers.IO) { partFile.parentFile?.mkdirs() }
        // The transfer resumes from the existing .part file. File.length gives 0 when the file
        // does not exist.
        var done = withContext(Dispatchers.IO) { partFile.length() }

        var current = link(entry.ident, false).getOrElse { cause ->
            fail(key, cause.message ?: "odkaz se nevydal")
            return
        }
        var renewals = 0
        var failures = 0
        var restarted = false
        while (true) {
            if (stopped) return
            // The current offset is passed as done. The outcome's byte count becomes the next
            // offset.
            val outcome: DownloadOutcome = http.video(current, done, partFile, throttledProgress(key))
            done = outcome.bytes
            when (outcome) {
                is DownloadOutcome.Done -> break
                is DownloadOutcome.Aborted -> {
                    // markPaused sets PAUSED only if the latest state is still DOWNLOADING. An
                    // entry that pause already set keeps its state, and bytesDone records where
                    // the transfer stopped.
                    val latest = snapshot().find(key)
                    patch(key, change = markPaused(done, latest))
                    save()
                    emit()
                    return
                }
                is DownloadOutcome.Status, is DownloadOutcome.Failed -> {
                    val status = (outcome as? DownloadOutcome.Status)?.status
                    // 416: the server cannot resume the partial file, so it is started over once.
                    if (status == CANNOT_RESUME) {
                        // Within one run, the partial file is restarted once; a second such status
                        // fails the entry.
                        if (restarted) {
                            fail(key, "Server neumí navázat na rozdělaném souboru.")
                            return
                        }
                        withContext(Dispatchers.IO) { partFile.delete() }
                        restarted = true
                        done = 0L
                        // Both byte counts are zeroed, so the size check at the end does not use
                        // the old total.
                        patch(key, change = resetProgress())
                        emit()
                        continue
                    }
                    // A Failed outcome has no status and is treated as needing a new link.
                    val verdict = if (status != null) verdictForStatus(status) else LinkVerdict.RENEW
                    if (verdict == LinkVerdict.FAIL) {
                        val message = (outcome as? DownloadOutcome.Status)?.message
                            ?: (outcome as? DownloadOutcome.Failed)?.message
                        fail(key, message ?: "Webshare odpověděl ${status ?: "?"}")
                        return
                    }
                    if (verdict == LinkVerdict.RENEW) {
                        // With maxRenewals 20, the 21st renewal in one run fails the entry. Only
                        // Failed outcomes wait before renewing, with the delay growing as failures
                        // increases.
                        renewals++
                        if (renewals > maxRenewals) {
                            fail(key, "Odkaz vypršel příliš mnohokrát — zkus to znovu později.")
                            return
                        }
                        if (outcome is DownloadOutcome.Failed) {
                            failures++
                            delay(retryDelayMs(failures))
                        }
                        current = link(entry.ident, true).getOrElse { cause ->
                            fail(key, cause.message ?: "odkaz se nevydal")
                            return
                        }
                        continue
                    }
                    // Any other verdict waits, then retries the same link from the current offset.
                    failures++
                    delay(retryDelayMs(failures))
                }
            }
        }

        val latest = snapshot().find(key) ?: return
        val total = latest.bytesTotal
        // For example, 998 of 1000 bytes fails the entry. An unknown total of 0 skips this check.
        if (total > 0L && done != total) {
            fail(key, "Soubor je neúplný ($done z $total bajtů) — zkus to znovu.")
            return
        }

        // The part file is moved into place before the entry is marked READY.
        withContext(Dispatchers.IO) { partFile.renameTo(videoFile) }
        // When the total is unknown, markReady uses the downloaded byte count as the size.
        patch(key, change = markReady(done, total))
        save()
        emit()
        Log.i(TAG, "stažené: ${entryLabel(entry)}")
    }

    /** Stores the new byte counts for [key], then emits and saves the library. */
    suspend fun progress(key: String, bytesDone: Long, bytesTotal: Long) {
        // A total of zero or less keeps the stored total. This method runs in coroutines launched
        // by throttledProgress.
        patch(key) { it.copy(bytesDone = bytesDone, bytesTotal = if (bytesTotal > 0) bytesTotal else it.bytesTotal) }
        emit()
        save()
    }

    // ---- JSON shaping ----

    private fun itemJson(entry: OfflineEntry): JsonObject = buildJsonObject {
        // This is the shape of each item sent to the renderer through onChange, items and
        // localFor.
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
        // videoPath is set only for READY entries, so partial files are never offered for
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
            // lastProgressAt is shared by all keys. With samples at 0, 300 and 800 ms, the one at
            // 300 ms is dropped. A dropped last sample is covered because markReady stores the
            // final bytes.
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

    // Only the byte counts are cleared. State and error stay as they are.
    private fun resetProgress() = { e: OfflineEntry ->
        e.copy(bytesDone = 0, bytesTotal = 0)
    }
}

/**
 * Returns null for non-primitives, for which jsonPrimitive throws, for JsonNull, whose content is
 * the text null, and for empty strings.
 */
internal fun JsonElement.jsonPrimitiveOrNull(): String? {
    return try {
        val content = jsonPrimitive.content
        if (content.isNotEmpty() && this !is JsonNull) content else null
    } catch (error: Throwable) {
        null
    }
}

fun isoNow(): String {
    // A new formatter is made on each call, because SimpleDateFormat is not thread-safe. The
    // output is UTC with millisecond precision.
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(Date())
}
