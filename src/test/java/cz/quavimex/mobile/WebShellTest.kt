/*
 * Runs the whole shell under Robolectric. It checks how links are routed, how the back key and
 * navigation calls move through history, and which bridge methods each origin may call. It also
 * checks that the bundled pages call only registered methods, and how an outage switches to the
 * offline page and back. Link routing and load errors are driven by calling the WebViewClient
 * through Robolectric's shadow with hand-built requests and errors, while bridge calls go through
 * the harness.
 */
package cz.quavimex.mobile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import cz.quavimex.stubs.PageWebView
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 4–6 and 14: navigation, the bridge's rules, the outage page and the bundled pages. */
@RunWith(RobolectricTestRunner::class)
class WebShellTest : AppHarness() {
    /**
     * A minimal GET request for the main frame with a user gesture, enough for the client's
     * routing and error hooks to treat it as a top-level navigation.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private val client get() = shadowOf(webView).webViewClient

    private fun onWeb() { signIn(); launch(); pumpUntil { bridge.currentOrigin != null } }

    /**
     * Asserts that the call failed and returns the message the bridge sent back.
     */
    private fun refusal(method: String) = call(method).let { assertFalse(it.ok); it.payload!!.jsonObject["message"]!!.jsonPrimitive.content }

    private fun statuses() = events("connection:status").map { it as JsonObject }

    @Test
    fun ownPagesLoadSignInGoesToPairingAndOtherSitesOpenOutside() {
        onWeb()
        // false lets the web view load the page itself; true means the shell handled it, here by
        // opening the local pairing page.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("${stub.web}/titul/tt1")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("${stub.web}/prihlaseni?next=/")))
        pumpUntil("pairing") { webView.url == LocalPages.PAIRING }
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/a")))
        // A foreign site leaves the app through a VIEW intent that carries the original address.
        assertEquals("https://example.org/a", shadowOf(activity).nextStartedActivity.dataString)

        call("shell.openExternal", """{"url":"intent://x#Intent;end"}""")
        // An intent: address starts nothing, while a plain http address is opened with VIEW.
        assertNull(shadowOf(activity).nextStartedActivity)
        call("shell.openExternal", """{"url":"http://example.org/b"}""")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun backLeavesFullscreenFirstThenGoesBackThenLeaves() {
        onWeb()
        webView.loadUrl("${stub.web}/titul/tt1")
        call("player.setFullscreen", """{"on":true}""")
        // The first back press only leaves fullscreen: the orientation resets, one exit-fullscreen
        // event reaches the page and the address stays.
        activity.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(1, events("player:exit-fullscreen").size)
        assertEquals("${stub.web}/titul/tt1", webView.url)
        activity.onBackPressed()
        assertEquals(stub.web, webView.url)
        assertFalse(activity.isFinishing)

        call("shell.navigate", """{"direction":"forward"}""")
        assertEquals("${stub.web}/titul/tt1", webView.url)
        call("shell.navigate", """{"direction":"back"}""")
        assertEquals(stub.web, webView.url)
        activity.onBackPressed()
        // With no history left, back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backBesideThePairingPageLeavesTheApp() {
        onWeb()
        call("shell.signOut")
        pumpUntil("pairing") { webView.url == LocalPages.PAIRING }
        // Back on the pairing page leaves the app.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeLetsEachOriginCallOnlyItsMethods() {
        onWeb()
        // Server pages may not call pairing or connection methods, and an unknown method gets a
        // different message.
        assertEquals("Tohle volání z týhle stránky nepustíme: pairing.start", refusal("pairing.start"))
        assertEquals("Tohle volání z týhle stránky nepustíme: connection.retry", refusal("connection.retry"))
        assertEquals("Tahle verze appky neumí shell.fly", refusal("shell.fly"))
        assertTrue(call("downloads.list").ok)
        // sync answers a refused method with an empty string instead of a failure.
        assertEquals("", bridge.sync("pairing.start"))

        bridge.currentOrigin = "https://example.org"
        // A foreign origin may not even list downloads.
        assertEquals("Tohle volání z týhle stránky nepustíme: downloads.list", refusal("downloads.list"))
        assertEquals("", bridge.sync("player.mode"))

        bridge.currentOrigin = LocalPages.ORIGIN
        // The local pages' origin may ask to reconnect.
        assertTrue(call("connection.retry").ok)
    }

    @Test
    fun bundledPagesGetTheBridgeScriptAndCallOnlyRegisteredMethods() {
        launch()
        // The injected script must define window.__kino.
        assertTrue(PageWebView.scripts.any { it.contains("window.__kino = {") })
        val pages = listOf("web/pairing.html", "web/offline.html", "web/downloads.html")
        val methods = pages.flatMap { page ->
            val html = app.assets.open(page).bufferedReader().readText()
            assertTrue(page, html.contains("<script src=\"/assets/kino-bridge.js\"></script>"))
            // Method names are collected from every call('name' in the markup, so new calls added
            // to these pages are checked without changing the test.
            Regex("""call\('([\w.]+)'""").findAll(html).map { it.groupValues[1] }.toList()
        }.toSet()
        // At least twelve distinct methods must be found, so a pattern that matches nothing cannot
        // let the test pass.
        assertTrue(methods.size >= 12)
        for (method in methods) {
            // The origin is set before every call so each method is tried as a bundled page would
            // call it.
            bridge.currentOrigin = LocalPages.ORIGIN
            val answer = call(method).payload
            // "neumí" appears in the unknown-method message, so its absence shows that the method
            // is registered.
            assertFalse(method, answer.toString().contains("neumí"))
        }
    }

    @Test
    fun outageShowsTheOfflinePageUntilTheServerAnswers() {
        onWeb()
        File(app.offlineDir, "tt1/0-0").mkdirs()
        File(app.offlineDir, "tt1/0-0/video.mkv").writeText("12345")
        // A ready download of tt1 with an unsynced position of 30 s, so the return to the server
        // later has progress to send.
        File(app.offlineDir, "library.json").writeText(
            """{"entries":[{"imdbId":"tt1","ident":"x","state":"READY","bytesTotal":5,"video":"tt1/0-0/video.mkv",
            "positionSeconds":30.0,"durationSeconds":100.0,"positionSynced":false,"positionUpdatedAt":"2026-01-01T00:00:00.000Z"}]}""",
        )
        runBlocking { app.downloads.load() }
        // Clearing the origin lets the next pump detect when the title page has loaded.
        bridge.currentOrigin = null
        webView.loadUrl("${stub.web}/titul/tt1")
        pumpUntil("page loaded") { bridge.currentOrigin != null }
        stub.online = false

        // A host-lookup failure on the main frame is treated as an outage.
        client.onReceivedError(webView, request("${stub.web}/titul/tt1"), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
        })
        pumpUntil("offline page") { webView.url == LocalPages.OFFLINE }
        pumpUntil("second attempt") { statuses().any { it["attempt"]!!.jsonPrimitive.content == "2" } }
        // The first status carries the error description and a first delay of one second, matching
        // retryDelayMs(0).
        assertEquals("net::ERR_NAME_NOT_RESOLVED", statuses().first()["detail"]!!.jsonPrimitive.content)
        assertEquals("1", statuses().first()["nextAttemptSeconds"]!!.jsonPrimitive.content)

        val before = statuses().size
        assertTrue(call("connection.retry").ok)
        // A manual retry starts counting attempts again at 1.
        assertEquals("1", statuses()[before]["attempt"]!!.jsonPrimitive.content)
        stub.online = true
        pumpUntil("back on the last good page") { webView.url == "${stub.web}/titul/tt1" }
        // Once the server answers again, the downloaded title's unsynced position is sent as a
        // heartbeat.
        pumpUntil("progress synced") { stub.heartbeats.any { it["imdbId"]!!.jsonPrimitive.content == "tt1" } }

        stub.online = false
        webView.loadUrl(stub.web)
        pumpUntil("offline page after 5xx") {
            // With the stub offline a page load gets a 503, which also counts as an outage and
            // shows in the status detail.
            webView.url == LocalPages.OFFLINE && statuses().last()["detail"]!!.jsonPrimitive.content == "server odpověděl 503"
        }
    }
}
