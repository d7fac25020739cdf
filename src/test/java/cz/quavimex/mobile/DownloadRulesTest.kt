/*
 * Checks DownloadManager's rules against a scripted DownloadHttp instead of a network: status
 * verdicts, restart after a 416, the length check, position sync and library parsing. Each test
 * builds a manager over a temporary root with an Unconfined scope and a counting clock. It then
 * adds or loads entries and polls library.json on disk until the expected state appears.
 * ScriptedHttp gives fixed replies for the stream and heartbeat paths, and answers each video call
 * with the next queued attempt while recording its start offset.
 */
package cz.quavimex.mobile

import cz.quavimex.mobile.downloads.DownloadHttp
import cz.quavimex.mobile.downloads.DownloadManager
import cz.quavimex.mobile.downloads.DownloadOutcome
import cz.quavimex.mobile.downloads.DownloadRequest
import cz.quavimex.mobile.downloads.DownloadState
import cz.quavimex.mobile.downloads.LinkVerdict
import cz.quavimex.mobile.downloads.find
import cz.quavimex.mobile.downloads.parseLibrary
import cz.quavimex.mobile.downloads.verdictForStatus
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that offline downloads rest on. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    /** Answers each video request with the next scripted attempt. */
    private class ScriptedHttp(vararg attempts: (File, (Long, Long) -> Unit) -> DownloadOutcome) : DownloadHttp {
        /**
         * removeFirst throws once the queue is empty, so a manager that makes more video calls
         * than scripted makes the test fail.
         */
        val attempts = ArrayDeque(attempts.toList())
        /**
         * The recorded offsets show whether a transfer resumed from a part file or restarted at
         * zero.
         */
        val offsets = mutableListOf<Long>()
        /**
         * This hook runs on every heartbeat request, which lets a test change the library while a
         * sync is in flight.
         */
        var onHeartbeat: () -> Unit = {}
        override fun cancel() {}
        /**
         * Every plain file fetch reports failure.
         */
        override suspend fun file(url: String, target: File) = false
        override suspend fun json(path: String, method: String, body: JsonElement?): Pair<Int, JsonObject?> = when (path) {
            "/klient/stream" -> 200 to buildJsonObject { put("url", "https://cdn.example/v") }
            "/klient/heartbeat" -> { onHeartbeat(); 200 to JsonObject(emptyMap()) }
            else -> 404 to null
        }
        override suspend fun video(url: String, offset: Long, target: File, onProgress: (Long, Long) -> Unit): DownloadOutcome {
            offsets += offset
            // A transfer takes time, in which the progress samples are stored.
            return attempts.removeFirst()(target, onProgress).also { delay(50) }
        }
    }

    private val root = Files.createTempDirectory("offline").toFile()
    /**
     * The clock advances by one for each now call, so each timestamp differs from the last in its
     * two-digit seconds field.
     */
    private var clock = 0

    private fun manager(http: DownloadHttp) =
        DownloadManager(root, http, CoroutineScope(SupervisorJob() + Dispatchers.Unconfined), now = { "2026-01-01T00:00:%02d.000Z".format(clock++) })

    private fun library() = parseLibrary(File(root, "library.json").readText())

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(10) }
    }

    /**
     * writes(n, total) writes n zero bytes, reports n of total once and claims Done(n). A total
     * above n makes the file short.
     */
    private fun writes(bytes: Int, total: Long = 0): (File, (Long, Long) -> Unit) -> DownloadOutcome = { target, progress ->
        target.writeBytes(ByteArray(bytes))
        progress(bytes.toLong(), total)
        DownloadOutcome.Done(bytes.toLong())
    }

    /**
     * This attempt refuses with 416 and reports the target's current length.
     */
    private val refused416: (File, (Long, Long) -> Unit) -> DownloadOutcome = { target, _ -> DownloadOutcome.Status(target.length(), 416, null) }

    private fun download(http: ScriptedHttp, partBytes: Int = 0): String {
        val manager = manager(http)
        // A part file of partBytes is made first, so the manager resumes from its length. For
        // example, partBytes 5 makes the first offset 5. The key tt1:0:0 maps to the folder
        // tt1/0-0.
        if (partBytes > 0) File(root, "tt1/0-0/video.mkv.part").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(partBytes))
        runBlocking { manager.add(DownloadRequest(imdbId = "tt1", ident = "i", filename = "f.mkv", title = "Film")) }
        // Waiting for either end state keeps a failure from hanging until the timeout.
        waitFor("finished") { library().find("tt1:0:0")!!.state.let { it == DownloadState.READY || it == DownloadState.ERROR } }
        // This returns the error text when one is set, otherwise the state name, so one string
        // covers both outcomes.
        return library().find("tt1:0:0")!!.let { it.error ?: it.state.name }
    }

    @Test
    fun statusVerdictsRenewRetryOrFail() {
        // 401, 403, 404 and 410 renew the link; 429 and 5xx retry; other refusals such as 400 and
        // 416 fail.
        assertEquals(listOf(401, 403, 404, 410).map { LinkVerdict.RENEW }, listOf(401, 403, 404, 410).map(::verdictForStatus))
        assertEquals(listOf(429, 500, 503).map { LinkVerdict.RETRY }, listOf(429, 500, 503).map(::verdictForStatus))
        assertEquals(listOf(400, 416).map { LinkVerdict.FAIL }, listOf(400, 416).map(::verdictForStatus))
    }

    @Test
    fun unresumablePartRestartsOnceFromZero() {
        val http = ScriptedHttp(refused416, writes(10))
        assertEquals("READY", download(http, partBytes = 5))
        // The first attempt starts at the 5-byte part. The 416 then makes the second attempt start
        // at 0, and its 10 bytes end as READY.
        assertEquals(listOf(5L, 0L), http.offsets)
        // A second 416 after the restart is not retried again and ends with the error message.
        assertEquals("Server neumí navázat na rozdělaném souboru.", download(ScriptedHttp(refused416, refused416)))
    }

    @Test
    fun shortFileFailsTheLengthCheck() {
        // Six bytes against a reported total of 10 fail the check, and the message quotes both
        // numbers.
        assertEquals("Soubor je neúplný (6 z 10 bajtů) — zkus to znovu.", download(ScriptedHttp(writes(6, total = 10))))
        // The part file is kept after the failed check, so a later attempt can resume from it.
        assertTrue(File(root, "tt1/0-0/video.mkv.part").exists())
    }

    @Test
    fun syncMarksOnlyEntriesUnchangedSinceSending() {
        File(root, "library.json").writeText(
            """{"entries":[{"imdbId":"tta","positionSeconds":10.0,"positionSynced":false},
            {"imdbId":"ttb","positionSeconds":20.0,"positionSynced":false}]}""",
        )
        val http = ScriptedHttp()
        val manager = manager(http)
        // During the heartbeat, the hook changes tta's position, so its entry no longer matches
        // what was sent.
        http.onHeartbeat = { runBlocking { manager.savePosition("tta:0:0", 50.0, 100.0) } }
        runBlocking { manager.load() }
        waitFor("synced") { library().find("ttb:0:0")!!.positionSynced }
        // tta stays unsynced and keeps its new position, while ttb, which was unchanged, was
        // marked synced.
        assertEquals(false, library().find("tta:0:0")!!.positionSynced)
        assertEquals(50.0, library().find("tta:0:0")!!.positionSeconds, 0.0)
    }

    @Test
    fun brokenLibraryFileParsesEmptyAndInterruptedEntriesRequeue() {
        // Truncated JSON yields an empty library instead of an exception.
        assertTrue(parseLibrary("{\"entries\":[{\"imdbId\":").entries.isEmpty())
        val parsed = parseLibrary("""{"entries":[{"imdbId":""},{"imdbId":"tt1","state":"DOWNLOADING"}]}""")
        // The entry with an empty imdbId is dropped, and the DOWNLOADING entry comes back as
        // QUEUED, leaving one entry.
        assertEquals(listOf(DownloadState.QUEUED), parsed.entries.map { it.state })
    }
}
