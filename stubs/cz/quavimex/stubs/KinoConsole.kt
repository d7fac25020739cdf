// Start command: the app under Robolectric with the Kino server stand-in. It stands in for the
// device's screen and for the web page: Robolectric creates KinoApp and launches MainActivity as
// Android would, the main looper runs in step with real time, each typed line `method {json}` goes
// to the registered KinoNative object's call(), and every script the app evaluates in the page,
// every URL the WebView loads, every intent started and each dialog, toast and notification shown
// is printed; started services are run. Ctrl-D ends it. Run: mvn -q test-compile exec:java
// Typed lines also stand for the device: `back` presses the Back key, `dialog <button text>` presses
// that button of the dialog on screen, `server off` / `server on` take the Kino stand-in offline
// (503) and back. The video frame's place and the requested orientation are printed as they change,
// and each APK written into an installer session; the console ends when the app closes or crashes.
package cz.quavimex.stubs

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.Service
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(KinoConsole::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallerSession::class])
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
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val videoFrame = root.getChildAt(0)
        val webView = root.getChildAt(1) as WebView
        val bridge = shadowOf(webView).getJavascriptInterface("KinoNative") as WebBridge
        val app = RuntimeEnvironment.getApplication()
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        var scripts = 0
        var loads = 0
        var dialogs = 0
        var toasts = 0
        val shownNotifications = mutableSetOf<String>()
        var calls = 0
        var installs = 0
        var shownFrame = ""
        var orientation: Int? = null
        // An exception that the app leaves uncaught on the main thread ends it, as a crash ends the
        // app on a device (exec:java's thread group would only log it, and -q hides that).
        var crash: Throwable? = null
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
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
            InstallerSession.writes.drop(installs).forEach { println("installer: session opened, $it") }
            installs = InstallerSession.writes.size
            placement(videoFrame).takeIf { it != shownFrame }?.let { shownFrame = it; println("video: $it") }
            activity.requestedOrientation.takeIf { it != orientation }?.let { orientation = it; println("orientation: ${orientationName(it)}") }
            crash?.let { println("app crashed:"); throw it }
            if (activity.isFinishing) break
            val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line == EOF) break
            when {
                line.isEmpty() -> Unit
                line == "back" -> for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
                line.startsWith("dialog ") -> pressDialogButton(line.removePrefix("dialog ").trim())
                line == "server off" || line == "server on" -> {
                    KinoServerStub.online = line == "server on"
                    println("server: " + if (KinoServerStub.online) "on" else "off (answers 503)")
                }
                else -> {
                    val id = "c${++calls}"
                    println("call $id: $line")
                    bridge.call(id, line.substringBefore(' '), line.substringAfter(' ', "{}"))
                }
            }
        }
        if (activity.isFinishing) println("app closed") else activity.finish()
    }

    /** Presses the button with [text] of the dialog on screen, as a tap would. */
    private fun pressDialogButton(text: String) {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as? AlertDialog
        val button = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .mapNotNull { dialog?.getButton(it) }.firstOrNull { it.text.toString() == text }
        if (button == null) return println("dialog: no button \"$text\" on screen")
        println("dialog: pressed $text")
        button.performClick()
    }

    /** Where the video frame stands over the screen, in physical pixels, or that it is hidden. */
    private fun placement(frame: View): String {
        if (frame.visibility != View.VISIBLE) return "hidden"
        val place = frame.layoutParams as FrameLayout.LayoutParams
        return "${place.width}×${place.height} px at ${place.leftMargin},${place.topMargin}"
    }

    private fun orientationName(orientation: Int): String = when (orientation) {
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED -> "unspecified"
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> "landscape (sensor)"
        else -> "$orientation"
    }

    private companion object {
        const val EOF = "\u0000EOF"
    }
}
