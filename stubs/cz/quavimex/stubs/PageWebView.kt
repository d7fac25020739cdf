// Stands in for the WebView's page side under Robolectric, whose WebView loads nothing: each load
// (loadUrl, goBack, goForward) enters the history and is followed by the WebViewClient's
// page-started and page-finished calls, as a WebView would make them, and every script that the
// app evaluates in the page and every URL it loads (back and forward too) are kept for the console
// and the tests.
// An http(s) page that the client's shouldInterceptRequest does not serve is asked of its server
// (in load order, off the main thread): an HTTP error status reaches the client's
// onReceivedHttpError and a failed connection its onReceivedError, before the page calls.
package cz.quavimex.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    public override fun loadUrl(url: String) {
        super.loadUrl(url)
        pushEntryToHistory(url)
        pageLoaded(url)
    }

    @Implementation
    public override fun goBack() {
        super.goBack()
        pageLoaded(url)
    }

    @Implementation
    public override fun goForward() {
        super.goForward()
        pageLoaded(url)
    }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
    }

    private fun pageLoaded(url: String) {
        loads += url
        val main = Handler(Looper.getMainLooper())
        val request = MainFrameRequest(Uri.parse(url))
        network.execute {
            val served = !url.startsWith("http") || webViewClient?.shouldInterceptRequest(view, request)?.also { it.data?.close() } != null
            val answer = if (served) null else runCatching { fetch(url) }
            main.post {
                val client = webViewClient ?: return@post
                answer?.onSuccess { status ->
                    if (status >= 400) client.onReceivedHttpError(view, request, WebResourceResponse("text/html", "utf-8", status, "HTTP $status", null, null))
                }?.onFailure { client.onReceivedError(view, request, ConnectionError(it)) }
                client.onPageStarted(view, url, null)
                client.onPageFinished(view, url)
            }
        }
    }

    /** The page's HTTP status from its server. */
    private fun fetch(url: String): Int = (URL(url).openConnection() as HttpURLConnection).run {
        connectTimeout = 5_000
        readTimeout = 5_000
        try { responseCode } finally { disconnect() }
    }

    private class MainFrameRequest(private val uri: Uri) : WebResourceRequest {
        override fun getUrl() = uri
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private class ConnectionError(private val cause: Throwable) : WebResourceError() {
        override fun getErrorCode() = if (cause is UnknownHostException) WebViewClient.ERROR_HOST_LOOKUP else WebViewClient.ERROR_CONNECT
        override fun getDescription(): CharSequence = if (cause is UnknownHostException) "net::ERR_NAME_NOT_RESOLVED" else "net::ERR_CONNECTION_REFUSED"
    }

    companion object {
        /** One thread, so that the client hears of the loads in the order they were made. */
        private val network = Executors.newSingleThreadExecutor { Thread(it, "page-loads").apply { isDaemon = true } }
        val scripts = CopyOnWriteArrayList<String>()
        val loads = CopyOnWriteArrayList<String>()
    }
}
