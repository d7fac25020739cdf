package cz.quavimex.mobile.web

import android.webkit.CookieManager
import cz.quavimex.core.data.TokenPair

/**
 * Mirrors the app's session into the WebView's cookies for [webUrl], so the web app is signed
 * in and out together with the app.
 */
class WebSession(private val webUrl: String) {

    // The cookie store shared with the WebView.
    private val cookies: CookieManager get() = CookieManager.getInstance()

    fun signIn(tokens: TokenPair) {
        // Each cookie string is set separately for webUrl. flush then writes them to storage.
        sessionCookies(webUrl, tokens).forEach { cookies.setCookie(webUrl, it) }
        // Persist the change right away.
        cookies.flush()
    }

    fun signOut() {
        // Only the cookies from expiredCookies are written for webUrl. Other cookies in the store
        // stay.
        expiredCookies(webUrl).forEach { cookies.setCookie(webUrl, it) }
        cookies.flush()
    }

    /** Whether the WebView currently holds a session cookie for [webUrl]. */
    fun isSignedIn(): Boolean = hasSessionCookie(cookies.getCookie(webUrl))
}
