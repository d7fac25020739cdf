package cz.quavimex.mobile.downloads

import android.webkit.CookieManager

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * OkHttp cookie jar backed by the WebView's CookieManager, so requests share
 * the WebView's cookies.
 */
class WebViewCookieJar : CookieJar {
    // Resolved per call, not cached.
    private val cookies: CookieManager get() = CookieManager.getInstance()

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val header = cookies.getCookie(url.toString()) ?: return emptyList()
        // CookieManager returns one "a=1; b=2" header. Each pair is parsed against the url, and
        // unparsable ones are dropped.
        return header.split(';').mapNotNull { Cookie.parse(url, it.trim()) }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val manager = this.cookies
        for (c in cookies) manager.setCookie(url.toString(), c.toString())
        // Writes cookies to persistent storage now rather than later.
        manager.flush()
    }
}
