/*
 * Test base that boots MainActivity through Robolectric against KinoServerStub and plays the web
 * page's side of the native bridge. Before each test it starts the stub and clears the recorded
 * scripts, page loads and cookies. call invokes a bridge method under a random id, then drives the
 * main looper until the bridge has evaluated a settle script for that id. events reads the emit
 * scripts instead. Both parse the JavaScript text that the bridge handed to PageWebView.
 */
package cz.quavimex.mobile

import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import cz.quavimex.mobile.web.WebBridge
import cz.quavimex.stubs.KinoServerStub
import cz.quavimex.stubs.PageWebView
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app started as Android starts it, against the Kino stand-in, and the page's side of the bridge. */
abstract class AppHarness {
    val stub = KinoServerStub
    lateinit var activity: MainActivity
    val app: KinoApp get() = RuntimeEnvironment.getApplication() as KinoApp

    @Before
    fun startStub() {
        stub.start()
        // These records persist across tests, so clearing them keeps one test from seeing settles
        // and emits left over from another.
        PageWebView.scripts.clear()
        PageWebView.loads.clear()
        CookieManager.getInstance().removeAllCookies(null)
    }

    /**
     * Setting the web refresh-token cookie on the stub's web origin before launch makes the app
     * start as signed in.
     */
    fun signIn() = CookieManager.getInstance().setCookie(stub.web, "kino_web_rt=rt-1; Path=/")

    fun launch(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling the main looper runs the work posted during startup before the test continues.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    val webView: WebView
        get() = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as WebView

    /**
     * The bridge is the object registered on the WebView as the KinoNative JavaScript interface.
     */
    val bridge: WebBridge get() = shadowOf(webView).getJavascriptInterface("KinoNative") as WebBridge

    /** Runs the main looper, its clock [stepMs] ahead each round, until [done] holds. */
    fun pumpUntil(what: String = "condition", timeoutMs: Long = 15_000, stepMs: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // idleFor moves the looper clock forward so delayed messages fire. The real sleep
            // gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(5)
        }
    }

    data class Settled(val ok: Boolean, val payload: JsonElement?)

    /** Calls [method] as the page does and waits for its one settle. */
    fun call(method: String, args: String = "{}"): Settled {
        val id = UUID.randomUUID().toString()
        bridge.call(id, method, args)
        var settled: List<JsonArray> = emptyList()
        /**
         * Only settles carrying this call's id count, so settles from earlier calls are ignored.
         */
        pumpUntil("settle of $method") { settled = scripts("settle").filter { it[0].jsonPrimitive.content == id }; settled.isNotEmpty() }
        check(settled.size == 1) { "$method settled ${settled.size} times" }
        /**
         * A settle's arguments are the id, the ok flag and the payload as a JSON string.
         */
        return Settled(settled[0][1].jsonPrimitive.content.toBoolean(), payload(settled[0][2]))
    }

    /** Payloads of every `emit` on [channel] so far. */
    fun events(channel: String): List<JsonElement?> =
        scripts("emit").filter { it[0].jsonPrimitive.content == channel }.map { payload(it[1]) }

    private fun scripts(kind: String): List<JsonArray> = PageWebView.scripts.mapNotNull {
        // removePrefix returns the same string when the prefix is absent, and takeIf turns that
        // into a skip, so only scripts of this kind are parsed.
        val args = it.removePrefix("window.__kino && window.__kino.$kind(").takeIf { a -> a != it } ?: return@mapNotNull null
        // Wrapping the argument list in brackets turns it into a JSON array. For example,
        // settle("a",true,"{}"); gives the array ["a",true,"{}"].
        Json.parseToJsonElement("[" + args.removeSuffix(");") + "]") as JsonArray
    }

    /**
     * An empty payload string means no payload and gives null; otherwise the string's content is
     * parsed as JSON.
     */
    private fun payload(text: JsonElement): JsonElement? =
        (text as JsonPrimitive).content.takeIf { it.isNotEmpty() }?.let(Json::parseToJsonElement)
}
