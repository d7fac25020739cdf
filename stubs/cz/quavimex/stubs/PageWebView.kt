// Stands in for the WebView's page side under Robolectric, whose WebView loads nothing: each load
// (loadUrl, goBack, goForward) enters the history and is followed by the WebViewClient's
// page-started and page-finished calls, as a WebView would make them, and every script that the
// app evaluates in the page and every URL it loads are kept for the console and the tests.
package cz.quavimex.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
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
        loads += url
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
        Handler(Looper.getMainLooper()).post {
            webViewClient?.onPageStarted(view, url, null)
            webViewClient?.onPageFinished(view, url)
        }
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
        val loads = CopyOnWriteArrayList<String>()
    }
}
