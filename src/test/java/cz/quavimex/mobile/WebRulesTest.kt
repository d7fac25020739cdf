/*
 * Plain JUnit checks of the rules under the page shell. They cover how payloads are written into
 * JavaScript, which addresses belong to the app, what the back key does and how the outage
 * watchdog spaces its retries.
 */
package cz.quavimex.mobile

import cz.quavimex.mobile.web.BackVerdict
import cz.quavimex.mobile.web.isOwnUrl
import cz.quavimex.mobile.web.isSignInPage
import cz.quavimex.mobile.web.jsEmit
import cz.quavimex.mobile.web.jsSettle
import cz.quavimex.mobile.web.backVerdict
import cz.quavimex.mobile.web.originOf
import cz.quavimex.mobile.web.retryDelayMs
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the page shell rests on. */
class WebRulesTest {
    private val web = "https://kino.example"

    @Test
    fun scriptsCarryPayloadsAsEscapedJsonText() {
        assertEquals(
            "window.__kino && window.__kino.settle(\"a\\\"1\", true, \"{\\\"t\\\":\\\"x\\u2028y\\\"}\");",
            jsSettle("a\"1", true, buildJsonObject { put("t", "x\u2028y") }),
        )
        // A null payload becomes an empty string.
        assertEquals("window.__kino && window.__kino.settle(\"7\", false, \"\");", jsSettle("7", false, null))
        assertEquals("window.__kino && window.__kino.emit(\"c\", \"\\\"</x>\\\"\");", jsEmit("c", JsonPrimitive("</x>")))
    }

    @Test
    fun originsOwnUrlsAndSignInPages() {
        // The origin keeps scheme, host and port and drops path and query; a file URL, or one with
        // no host, has no origin.
        assertEquals("http://localhost:18080", originOf("http://localhost:18080/titul/tt1?x=1"))
        assertNull(originOf("file:///sdcard/a.html"))
        assertNull(originOf("https:///nohost"))
        assertTrue(isOwnUrl("$web/a", web))
        // The bundled local pages count as the app's own, but the same host on another port does
        // not.
        assertTrue(isOwnUrl(LocalPages.DOWNLOADS, web))
        assertFalse(isOwnUrl("https://kino.example:8443/a", web))
        assertTrue(isSignInPage("$web/prihlaseni/heslo", web))
        assertTrue(isSignInPage("$web/registrace?x=1", web))
        // Sign-in paths must match whole path segments, so a segment that only starts with the
        // same text does not count.
        assertFalse(isSignInPage("$web/prihlaseni-novinky", web))
        assertFalse(isSignInPage("https://other.example/prihlaseni", web))
    }

    @Test
    fun backLeavesAtTheStartOrBesidePairing() {
        assertEquals(BackVerdict.LeaveApp, backVerdict("$web/a", canGoBack = false, previousUrl = null))
        // Back leaves the app when there is no history, or when either side of the step is the
        // pairing page.
        assertEquals(BackVerdict.LeaveApp, backVerdict("$web/a", true, LocalPages.PAIRING))
        assertEquals(BackVerdict.LeaveApp, backVerdict(LocalPages.PAIRING, true, "$web/a"))
        assertEquals(BackVerdict.GoBack, backVerdict("$web/b", true, "$web/a"))
    }

    @Test
    fun watchdogBacksOffUpToFifteenSeconds() {
        // Attempt 0 waits 1 s, attempt 1 waits 2 s and attempt 3 waits 5 s; from attempt 6 the
        // wait stays at 15 s, and negative attempts are treated like 0.
        assertEquals(listOf(1_000L, 2_000L, 5_000L, 15_000L, 15_000L), listOf(0, 1, 3, 6, 40).map(::retryDelayMs))
        assertEquals(1_000L, retryDelayMs(-3))
    }
}
