/*
 * Pure helpers for an offline download library: they build entries stored under an
 * imdb/season/episode folder, read the persisted JSON, edit the entry list, pick the next
 * download, and produce the Czech text for manager rows. Each edit returns a new OfflineLibrary
 * with version 1 and leaves the receiver unchanged. parseLibrary puts interrupted DOWNLOADING
 * entries back to QUEUED, so nextQueued can resume work after a restart. verdictForStatus and
 * retryDelayMs decide how a failed HTTP request is handled.
 */
package cz.quavimex.mobile.downloads

import kotlinx.serialization.json.Json

// --- Chování (pure) ---

const val FINISHED_RATIO = 0.9

/** Odpověď serveru na nevalidní Range (HTTP 416). */
const val CANNOT_RESUME = 416

const val EPOCH = "1970-01-01T00:00:00.000Z"

/**
 * Unknown keys are ignored, and missing or uncoercible fields fall back to their defaults, so
 * files with extra or missing fields still load; null fields are omitted when writing.
 */
val libraryJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
    coerceInputValues = true
    prettyPrint = true
}

/**
 * For example, entryKey("tt1", 1, 4) gives "tt1:1:4", and a movie gives "tt1:0:0"; find, patch and
 * remove match entries on their key.
 */
fun entryKey(imdbId: String, season: Int = 0, episode: Int = 0) =
    "$imdbId:$season:$episode"

/** Cesta `<imdb>/<s>-<e>`. */
fun entryDir(imdbId: String, season: Int = 0, episode: Int = 0) =
    "${sanitizeSegment(imdbId)}/$season-$episode"

/** `video.<ext>`, ext je přípona z názvu souboru (2–4 znaky, malými písmeny), jinak mkv. */
fun videoFileName(filename: String): String {
    // For example, " Show.MP4 " gives video.mp4 and "a.tar.gz" gives video.gz, while ".webm5"
    // (five characters) or no extension gives video.mkv.
    val ext = Regex("""\.([a-zA-Z0-9]{2,4})$""").find(filename.trim())
        ?.groupValues?.get(1)?.lowercase() ?: "mkv"
    return "video.$ext"
}

/** Path-traverzní obrana: z `imdbId` nesmí vzniknout
 *  `..` nebo oddělovač — do cesty jde jen [0-9A-Za-z_-]. */
fun sanitizeSegment(value: String): String {
    // For example, "../tt1/" becomes "tt1"; an id with no allowed characters becomes "unknown", so
    // all such ids share one folder.
    val clean = value.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }
    return clean.ifEmpty { "unknown" }
}

fun newEntry(req: DownloadRequest, now: String): OfflineEntry {
    // The video path is relative to the library root, e.g. "tt1/1-4/video.mkv". A missing type is
    // inferred as "tv" only when episode > 0.
    val dir = entryDir(req.imdbId, req.season, req.episode)
    return OfflineEntry(
        imdbId = req.imdbId,
        season = req.season, episode = req.episode,
        ident = req.ident, filename = req.filename,
        title = req.title, episodeName = req.episodeName,
        type = req.type ?: if (req.episode > 0) "tv" else "movie", year = req.year,
        state = DownloadState.QUEUED,
        bytesDone = 0, bytesTotal = 0,
        positionSeconds = 0.0, durationSeconds = 0.0,
        positionUpdatedAt = now, positionSynced = false,
        video = "$dir/${videoFileName(req.filename)}",
        error = null, addedAt = now, updatedAt = now
    )
}

fun parseLibrary(raw: String?): OfflineLibrary {
    // Null, blank or undecodable JSON all yield an empty library; the decode error is swallowed
    // rather than raised.
    if (raw.isNullOrBlank()) return OfflineLibrary()
    val parsed = runCatching { libraryJson.decodeFromString(OfflineLibrary.serializer(), raw) }
        .getOrElse { OfflineLibrary() }
    // crash uprostřed downloadu: DOWNLOADING se vrací do fronty
    val entries = parsed.entries
        .filter { it.imdbId.isNotEmpty() }
        .map { if (it.state == DownloadState.DOWNLOADING) it.copy(state = DownloadState.QUEUED) else it }
    // Entries with an empty imdbId are dropped, and the version is always rewritten to 1.
    return OfflineLibrary(version = 1, entries = entries)
}

fun OfflineLibrary.find(key: String) = entries.firstOrNull { it.key == key }

/**
 * Any entry with the same key is removed first, so the new entry ends up last in the list and is
 * never duplicated.
 */
fun OfflineLibrary.upsert(entry: OfflineEntry) =
    OfflineLibrary(version = 1, entries = entries.filterNot { it.key == entry.key } + entry)

/**
 * updatedAt is overwritten after change runs, so change cannot set it itself; an unknown key
 * leaves the library as it was.
 */
fun OfflineLibrary.patch(key: String, now: String, change: (OfflineEntry) -> OfflineEntry) =
    OfflineLibrary(version = 1, entries = entries.map { if (it.key == key) change(it).copy(updatedAt = now) else it })

fun OfflineLibrary.remove(key: String) =
    OfflineLibrary(version = 1, entries = entries.filterNot { it.key == key })

fun OfflineLibrary.removeTitle(imdbId: String) =
    OfflineLibrary(version = 1, entries = entries.filterNot { it.imdbId == imdbId })

/**
 * An entry counts only when it has unsynced progress past zero, so an unwatched entry is never
 * reported.
 */
fun OfflineLibrary.unsyncedProgress(): List<OfflineEntry> =
    entries.filter { !it.positionSynced && it.positionSeconds > 0.0 }

/**
 * With a duration of 5400 s, a position of 4860 s gives 0.9 and counts as finished; a zero
 * duration never counts.
 */
fun isFinished(entry: OfflineEntry): Boolean =
    entry.durationSeconds > 0.0 && entry.positionSeconds / entry.durationSeconds >= FINISHED_RATIO

/** Další k další práci: jen pokud neběží nic dalšího (stáhne se jedno
 *  najednou). FIFO podle addedAt — deterministické. */
fun OfflineLibrary.nextQueued(): OfflineEntry? =
    if (entries.any { it.state == DownloadState.DOWNLOADING }) null
    else entries.filter { it.state == DownloadState.QUEUED }.minByOrNull { it.addedAt }

/**
 * READY always shows 100 whatever the byte counts. For example, 250 of 1000 bytes gives 25.
 */
fun progressPercent(entry: OfflineEntry): Int =
    if (entry.state == DownloadState.READY) 100
    else if (entry.bytesTotal <= 0) 0
    else (entry.bytesDone.toDouble() / entry.bytesTotal * 100.0).toInt().coerceIn(0, 100)

/** Velikost v desítkových kB/MB/GB s desetinnou čárkou („3,4 GB"). */
fun formatBytes(bytes: Long): String {
    // For example, 3_400_000_000 gives "3,4 GB", 1_499_999 rounds to "1 MB", and 400 is lifted to
    // at least "1 kB".
    return when {
        bytes <= 0 -> "0 MB"
        bytes >= 1_000_000_000L ->
            "%.1f GB".format(bytes / 1e9).replace('.', ',')
        bytes >= 1_000_000L ->
            "${Math.round(bytes / 1_000_000.0)} MB"
        else -> "${maxOf(1L, Math.round(bytes / 1_000.0))} kB"
    }
}

fun formatClock(seconds: Double): String {
    // Fractions are cut off: 3725.9 gives "1:02:05" and 65 gives "1:05"; NaN and non-positive
    // values give "0:00".
    if (seconds.isNaN() || seconds <= 0) return "0:00"
    val total = seconds.toLong()
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
    else "$m:${s.toString().padStart(2, '0')}"
}

/** „Název — S01E04 · Název epizody" / celý název filmu. */
fun entryLabel(entry: OfflineEntry): String =
    if (entry.type == "tv")
        "${entry.title} — S${entry.season.toString().padStart(2, '0')}" +
            "E${entry.episode.toString().padStart(2, '0')}" +
            (entry.episodeName?.let { " · $it" } ?: "")
    else entry.title

/** Věta o stavu pro řádek ve správci. Stahování ukazuje reálné %. */
fun describeState(entry: OfflineEntry): String = when (entry.state) {
    // Finished is checked first, so a finished entry never shows its resume position; positions of
    // 30 s or less show the size instead.
    DownloadState.READY ->
        if (isFinished(entry)) "Stažené · dokoukané"
        else if (entry.positionSeconds > 30.0) "Stažené · rozkoukané na ${formatClock(entry.positionSeconds)}"
        else "Stažené · ${formatBytes(entry.bytesDone)}"
    DownloadState.DOWNLOADING ->
        if (entry.bytesTotal > 0)
            "Stahuje se — ${progressPercent(entry)} % (${formatBytes(entry.bytesDone)} z ${formatBytes(entry.bytesTotal)})"
        else "Stahuje se — ${formatBytes(entry.bytesDone)}"
    // A non-zero bytesDone here is the point the next download resumes from.
    DownloadState.QUEUED ->
        if (entry.bytesDone > 0) "Ve frontě — naváže na ${formatBytes(entry.bytesDone)}"
        else "Ve frontě"
    // Uses progressPercent, so a PAUSED entry with an unknown total shows 0 %.
    DownloadState.PAUSED -> "Zastaveno na ${progressPercent(entry)} %"
    DownloadState.ERROR -> "Nepovedlo se: ${entry.error ?: "neznámá chyba"}"
}

fun sortForDisplay(entries: List<OfflineEntry>): List<OfflineEntry> {
    val rank = mapOf(
        DownloadState.DOWNLOADING to 0,
        DownloadState.QUEUED to 1,
        DownloadState.PAUSED to 2,
        DownloadState.ERROR to 3,
        DownloadState.READY to 4
    )
    // Rows are ordered DOWNLOADING, QUEUED, PAUSED, ERROR, READY; within a state, newest addedAt
    // comes first, then episode ascending.
    return entries.sortedWith(
        compareBy<OfflineEntry> { rank[it.state] ?: 9 }
            .thenByDescending { it.addedAt }
            .thenBy { it.episode }
    )
}

/** Odkaz neplatný/vypršelý → obnovit, přetížení nebo chyba serveru → zkusit znovu, jinak selhání. */
fun verdictForStatus(status: Int): LinkVerdict = when {
    // These statuses mean the link itself is bad, so a new link is requested instead of retrying
    // the same one.
    status == 401 || status == 403 || status == 410 || status == 404 -> LinkVerdict.RENEW
    // 429 and every 5xx are retried; all other codes, including CANNOT_RESUME (416), give FAIL.
    status == 429 || status >= 500 -> LinkVerdict.RETRY
    else -> LinkVerdict.FAIL
}

/** Exponenciální čekání od 2 s, nejvýš 60 s. */
fun retryDelayMs(attempt: Int): Long =
    minOf(60_000L, 2_000L shl maxOf(0, attempt - 1).coerceAtMost(5))
