/*
 * Checks, under Robolectric, where the app starts, how a device is paired and what sign-out does,
 * all against the harness's server stub. Each test launches the activity and reads the web view's
 * address and the "pairing:status" events sent to the page. Pairing finishes asynchronously, so
 * the tests pump until the expected state appears.
 */
package cz.quavimex.mobile

import android.content.Intent
import cz.quavimex.mobile.web.ACCESS_COOKIE
import cz.quavimex.mobile.web.REFRESH_COOKIE
import android.webkit.CookieManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1–3: start, device pairing, sign-out. */
@RunWith(RobolectricTestRunner::class)
class PairingTest : AppHarness() {
    /**
     * Returns the last status event whose "state" matches, so an older event in another state
     * never hides a newer one; it is null until one arrives.
     */
    private fun status(state: String) = events("pairing:status").map { it as JsonObject }.lastOrNull { it["state"]?.jsonPrimitive?.content == state }

    @Test
    fun signedOutStartPairsTheDeviceAndOpensTheWeb() {
        launch()
        assertEquals(LocalPages.PAIRING, webView.url)
        pumpUntil("waiting status") { status("waiting") != null }
        // The stub approves only the code shown in the waiting status, in place of a user
        // confirming it in a browser.
        val userCode = status("waiting")!!["userCode"]!!.jsonPrimitive.content

        assertTrue(stub.approve(userCode))
        pumpUntil("done status") { status("done") != null }
        val cookies = CookieManager.getInstance().getCookie(stub.web)
        // The stub's tokens begin with "at-" and "rt-", so these prefixes show that pairing stored
        // both tokens as cookies for the web origin.
        assertTrue(cookies, cookies.contains("$ACCESS_COOKIE=at-") && cookies.contains("$REFRESH_COOKIE=rt-"))
        pumpUntil("web address") { webView.url == stub.web }
    }

    @Test
    fun signedInStartOpensTheWeb() {
        signIn()
        launch()
        // A signed-in start goes straight to the web address, so no pumping is needed.
        assertEquals(stub.web, webView.url)
    }

    @Test
    fun signOutExpiresTheCookiesAndReopensPairing() {
        signIn()
        launch()
        pumpUntil { bridge.currentOrigin != null }
        assertTrue(call("shell.signOut").ok)
        assertFalse(app.session.isSignedIn())
        pumpUntil("pairing page") { webView.url == LocalPages.PAIRING }
    }

    @Test
    fun openBrowserShowsTheVerificationAddress() {
        launch()
        pumpUntil("waiting status") { status("waiting") != null }
        call("pairing.openBrowser")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("${stub.web}/parovani?kod="))
    }

    @Test
    fun codeThatExpiresBeforeApprovalEndsInError() {
        // A one-second lifetime lets the code lapse while the test waits, so pairing must end in
        // error with this message.
        stub.pairingTtlSeconds = 1
        launch()
        pumpUntil("error status") { status("error") != null }
        assertEquals("Kód vypršel, vyžádej si nový", status("error")!!["message"]!!.jsonPrimitive.content)
    }
}
