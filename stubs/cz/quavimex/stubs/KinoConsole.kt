// Start command: the app under Robolectric with the Kino server stand-in. It stands in for the
// device's screen and for the web page: Robolectric creates KinoApp and launches MainActivity as
// Android would, the main looper runs in step with real time, each typed line `method {json}` goes
// to the registered KinoNative object's call(), and every script the app evaluates in the page,
// every URL the WebView loads, every intent started and each dialog, toast and notification shown
// is printed; started services are run. Ctrl-D ends it. Run: mvn -q test-compile exec:java
package cz.quavimex.stubs

import android.app.NotificationManager
import android.app.Service
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import cz.quavimex.mobile.MainActivity
import cz.quavimex.mobile.web.WebBridge
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(KinoConsole::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class KinoConsole {
    @Test
    fun session() {
        KinoServerStub.start()
        println("Kino stand-in: ${KinoServerStub.web} (approve a code: curl -X POST '${KinoServerStub.web}/parovani?kod=KOD')")
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            val input = System.`in`.bufferedReader()
            while (true) lines.put(input.readLine() ?: break)
            lines.put(EOF)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as WebView
        val bridge = shadowOf(webView).getJavascriptInterface("KinoNative") as WebBridge
        val app = RuntimeEnvironment.getApplication()
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        var scripts = 0
        var loads = 0
        var dialogs = 0
        var toasts = 0
        val shownNotifications = mutableSetOf<String>()
        var calls = 0
        val services = mutableMapOf<String, ServiceController<Service>>()
        var last = System.nanoTime()
        while (true) {
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            PageWebView.loads.drop(loads).forEach { println("load: $it") }
            loads = PageWebView.loads.size
            PageWebView.scripts.drop(scripts).forEach { println("page: " + it.lines().let { l -> l[0] + if (l.size > 1) " …" else "" }) }
            scripts = PageWebView.scripts.size
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("intent: ${it.action} ${it.dataString ?: it.component?.className}") }
            // Started services run as Android would run them; stopped ones are destroyed.
            generateSequence { shadowOf(app).nextStartedService }.forEach {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(it.component!!.className) as Class<Service>
                services.getOrPut(type.name) { Robolectric.buildService(type, it).create() }.withIntent(it).startCommand(0, 1)
            }
            generateSequence { shadowOf(app).nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
            ShadowDialog.getShownDialogs().drop(dialogs).forEach { println("dialog: ${shadowOf(it as android.app.AlertDialog).title} — ${shadowOf(it).message}") }
            dialogs = ShadowDialog.getShownDialogs().size
            ShadowToast.shownToastCount().takeIf { it > toasts }?.let { toasts = it; println("toast: ${ShadowToast.getTextOfLatestToast()}") }
            notifications.activeNotifications.map { it.notification.extras.getCharSequence("android.text").toString() }
                .filter { shownNotifications.add(it) }.forEach { println("notification: $it") }
            val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line == EOF) break
            if (line.isEmpty()) continue
            val id = "c${++calls}"
            println("call $id: $line")
            bridge.call(id, line.substringBefore(' '), line.substringAfter(' ', "{}"))
        }
        activity.finish()
    }

    private companion object {
        const val EOF = "\u0000EOF"
    }
}
