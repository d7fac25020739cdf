/*
 * Drives offline downloads end to end through the page bridge. The app is launched signed in on
 * the local downloads page, calls such as downloads.add, pause, resume and remove go through call,
 * and results are read back from downloads.list, the files under app.offlineDir and the requests
 * the stub saw. Items are keyed imdbId:season:episode, and their files sit under
 * imdbId/season-episode. Setting stub.bytesPerSecond slows transfers so a test can act while one
 * is running.
 */
package cz.quavimex.mobile

import android.app.Notification
import android.app.NotificationManager
import cz.quavimex.mobile.downloads.DownloadService
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9–12: offline downloads, their controls, offline use and the library load at start. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest : AppHarness() {
    private fun episode(n: Int) =
        """{"imdbId":"tt0903747","season":1,"episode":$n,"ident":"bb-s01e0$n","filename":"Pilot.S01E0$n.wav","title":"Perníkový táta","type":"tv","year":2008}"""

    private fun items(): List<JsonObject> = call("downloads.list").payload!!.jsonArray.map { it.jsonObject }

    /**
     * The key is rebuilt from each listed item's fields. The result is null when no item matches,
     * as after a removal.
     */
    private fun state(key: String) = items().firstOrNull { "${it.s("imdbId")}:${it.s("season")}:${it.s("episode")}" == key }?.s("state")

    private fun JsonObject.s(key: String) = get(key)?.jsonPrimitive?.content

    /**
     * Each poll calls downloads.list again while the looper runs.
     */
    private fun waitState(key: String, state: String) = pumpUntil("$key $state") { state(key) == state }

    private val root get() = File(app.offlineDir.path)

    /**
     * Signing in before launch makes the app start with the web cookie. The wait ends once the
     * bridge reports the local pages origin.
     */
    private fun onPage() { signIn(); launch(); call("downloads.open"); pumpUntil { bridge.currentOrigin == LocalPages.ORIGIN } }

    @Test
    fun addedEpisodesDownloadToReadyWithDetailPosterAndNotification() {
        onPage()
        assertTrue(call("downloads.add", episode(1)).ok)
        assertTrue(call("downloads.add", episode(2)).ok)
        // Robolectric only records the service start, so the test builds and starts
        // DownloadService itself to see its notification.
        val service = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, service.component!!.className)
        Robolectric.buildService(DownloadService::class.java, service).create().startCommand(0, 1)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Kino stahuje", shown.extras.getString(Notification.EXTRA_TITLE))
        // The text shows the queue count at the moment the service starts.
        assertEquals("Ve frontě: 1", shown.extras.getString(Notification.EXTRA_TEXT))
        waitState("tt0903747:1:1", "ready")
        waitState("tt0903747:1:2", "ready")

        assertTrue(File(root, "tt0903747/detail.json").readText().contains("Perníkový táta"))
        assertTrue(File(root, "tt0903747/poster.jpg").length() > 0)
        // The finished file must equal the stub's bytes in size, and the part file must be gone.
        assertEquals(stub.files["bb-s01e02"]!!.size.toLong(), File(root, "tt0903747/1-2/video.wav").length())
        assertFalse(File(root, "tt0903747/1-2/video.wav.part").exists())
        assertEquals("Pilot", items().first { it.s("episode") == "1" }.s("episodeName"))
        val library = File(root, "library.json").readText()
        assertTrue(library.contains("\"READY\"") && library.contains("bb-s01e02"))
        // The set of states emitted on downloads:changed must be exactly queued, downloading and
        // ready, so no other state appeared.
        val states = events("downloads:changed").flatMap { it!!.jsonArray }.map { it.jsonObject.s("state") }.toSet()
        assertEquals(setOf("queued", "downloading", "ready"), states)
        // The service must stop by itself once both downloads are done.
        pumpUntil("service stopped") { shadowOf(app).nextStoppedService?.component?.className == DownloadService::class.java.name }
    }

    @Test
    fun pausedTransferResumesFromThePartWithRange() {
        // At 16000 bytes per second the transfer is slow enough for the pause to land mid-file.
        stub.bytesPerSecond = 16_000
        onPage()
        call("downloads.add", episode(2))
        pumpUntil("some bytes") { (File(root, "tt0903747/1-2/video.wav.part").length()) > 8_000 }
        call("downloads.pause", """{"key":"tt0903747:1:2"}""")
        waitState("tt0903747:1:2", "paused")
        stub.bytesPerSecond = 0
        call("downloads.resume", """{"key":"tt0903747:1:2"}""")
        waitState("tt0903747:1:2", "ready")
        // A GET under /soubory/ with a bytes= range shows that the resume continued from the part
        // file instead of starting over.
        assertTrue(stub.requests.toString(), stub.requests.any { it.startsWith("GET /soubory/") && it.contains(" bytes=") })
        assertEquals(stub.files["bb-s01e02"]!!.size.toLong(), File(root, "tt0903747/1-2/video.wav").length())
    }

    @Test
    fun removeCancelsTheTransferAndDeletesFiles() {
        stub.bytesPerSecond = 8_000
        onPage()
        call("downloads.add", episode(1))
        call("downloads.add", episode(2))
        pumpUntil("transfer running") { File(root, "tt0903747/1-1/video.wav.part").length() > 0 }
        call("downloads.remove", """{"key":"tt0903747:1:1"}""")
        // remove deletes the item's folder by the time its call settles.
        assertFalse(File(root, "tt0903747/1-1").exists())
        assertEquals(null, state("tt0903747:1:1"))
        // After the running item is removed, the next queued one must start.
        pumpUntil("next one running") { File(root, "tt0903747/1-2/video.wav.part").length() > 0 }
        call("downloads.removeTitle", """{"imdbId":"tt0903747"}""")
        assertTrue(items().isEmpty())
        // removeTitle drops every item of the title together with the title's folder.
        assertFalse(File(root, "tt0903747").exists())
    }

    @Test
    fun offlineUseAnswersForReadyItemsAndSyncsPositions() {
        onPage()
        call("downloads.add", episode(1))
        waitState("tt0903747:1:1", "ready")
        val local = call("downloads.local", """{"imdbId":"tt0903747","season":1,"episode":1}""").payload!!.jsonObject
        // A ready item answers with its video path. An unknown episode or key gives JSON null.
        assertTrue(local.s("videoPath")!!.endsWith("tt0903747/1-1/video.wav"))
        assertEquals(JsonNull, call("downloads.local", """{"imdbId":"tt0903747","season":1,"episode":9}""").payload)
        assertEquals("Perníkový táta", call("downloads.detail", """{"key":"tt0903747:1:1"}""").payload!!.jsonObject.s("title"))
        assertEquals(JsonNull, call("downloads.detail", """{"key":"tt1:0:0"}""").payload)

        assertTrue(call("downloads.position", """{"key":"tt0903747:1:1","seconds":61.6,"duration":120}""").ok)
        // A position of 61.6 seconds reaches the server as 62 in the heartbeat, after which
        // library.json records the position as synced.
        pumpUntil("heartbeat") { stub.heartbeats.any { it.s("positionSeconds") == "62" } }
        pumpUntil("synced") { File(root, "library.json").readText().contains("\"positionSynced\": true") }

        val beats = """{"beats":[{"sessionId":"s","imdbId":"tt0903747","positionSeconds":5}]}"""
        assertEquals("1", call("downloads.heartbeat", beats).payload!!.jsonObject.s("accepted"))
        // A beat without sessionId and imdbId is refused. The call settles not ok, with a message
        // quoting status 400.
        val refused = call("downloads.heartbeat", """{"beats":[{"positionSeconds":5}]}""")
        assertFalse(refused.ok)
        assertEquals("Heartbeat neprošel (400)", refused.payload!!.jsonObject.s("message"))
    }

    @Test
    fun onlineOpenTitleAndPageSwitches() {
        onPage()
        assertEquals(LocalPages.DOWNLOADS, webView.url)
        assertEquals("true", call("downloads.online").payload!!.jsonPrimitive.content)
        // An imdbId containing ../ is refused. A valid one opens the title page, with the season
        // carried as a query.
        assertEquals("false", call("downloads.openTitle", """{"imdbId":"../x"}""").payload!!.jsonPrimitive.content)
        assertEquals("true", call("downloads.openTitle", """{"imdbId":"tt0903747","season":2}""").payload!!.jsonPrimitive.content)
        pumpUntil("title page") { webView.url == "${stub.web}/titul/tt0903747?season=2" }
        call("downloads.open")
        // Once offline, online reports false and openTitle refuses even a valid id.
        stub.online = false
        assertEquals("false", call("downloads.online").payload!!.jsonPrimitive.content)
        assertEquals("false", call("downloads.openTitle", """{"imdbId":"tt0903747"}""").payload!!.jsonPrimitive.content)
        call("downloads.leave")
        // leave takes the WebView back to the stub's web pages.
        pumpUntil("back on the web") { webView.url!!.startsWith(stub.web) }
    }

    @Test
    fun loadAtStartChecksReadyFilesAndRequeuesInterruptedOnes() {
        onPage()
        File(root, "tt1/0-0").mkdirs()
        // This 5-byte file is checked against a bytesTotal of 100 at load.
        File(root, "tt1/0-0/video.mkv").writeText("short")
        // tt1's file is short, tt2's file does not exist, and the episode was interrupted while
        // downloading.
        File(root, "library.json").writeText(
            """{"version":1,"entries":[
            {"imdbId":"tt1","ident":"x","state":"READY","bytesTotal":100,"video":"tt1/0-0/video.mkv","addedAt":"2026-01-01T00:00:00.000Z"},
            {"imdbId":"tt2","ident":"x","state":"READY","bytesTotal":5,"video":"tt2/0-0/video.mkv"},
            {"imdbId":"tt0903747","season":1,"episode":1,"ident":"bb-s01e01","type":"tv","state":"DOWNLOADING","video":"tt0903747/1-1/video.wav"}]}""",
        )
        runBlocking { app.downloads.load() }
        // Both READY entries whose files fail the check become error, and the status text for tt2
        // mentions chybí.
        assertEquals("error", state("tt1:0:0"))
        assertEquals("error", state("tt2:0:0"))
        assertTrue(items().first { it.s("imdbId") == "tt2" }.s("status")!!.contains("chybí"))
        // The interrupted episode is queued again and finishes.
        waitState("tt0903747:1:1", "ready")
    }
}
