/*
 * Tests self-update from start to end. At start the app asks the stub for the latest release, may
 * show an offer dialog, downloads the APK into the cache and hands it to the package installer.
 * The tests count the stub's release requests to know that a check ran, then let the main looper
 * go idle so any dialog it posts is shown before they assert. The last test checks the offer rule
 * on its own.
 */
package cz.quavimex.mobile

import android.app.AlertDialog
import android.content.Context
import cz.quavimex.core.data.AndroidRelease
import cz.quavimex.mobile.update.shouldOffer
import cz.quavimex.stubs.KinoServerStub
import cz.quavimex.stubs.SampleMedia
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 13: self-update. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppHarness() {
    /**
     * Each check appears as one GET of the latest-release endpoint in the stub's request log.
     */
    private fun checks() = stub.requests.count { it == "GET /api/releases/latest" }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun startAndWaitForCheck(count: Int = 1) {
        signIn()
        launch()
        pumpUntil("release check", stepMs = 500) { checks() >= count }
        // An idle main queue means the dialog posted after the check has been shown before the
        // test looks for it.
        pumpUntil { activity.mainLooper.queue.isIdle }
    }

    @Test
    fun newerReleaseIsOfferedAndItsApkHandedToTheInstaller() {
        startAndWaitForCheck()
        pumpUntil("dialog") { dialog() != null }
        assertEquals("Nová verze Kina", shadowOf(dialog()).title)
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val installer = app.packageManager.packageInstaller
        pumpUntil("installer session") { installer.allSessions.isNotEmpty() }
        // The release number 69 names the cached file, whose bytes must equal the sample APK that
        // the stub served.
        assertArrayEquals(SampleMedia.APK, File(app.cacheDir, "updates/kino-69.apk").readBytes())
        // Throws when the session was never committed with a status receiver.
        pumpUntil("commit") { runCatching { shadowOf(installer).setSessionSucceeds(installer.allSessions.single().sessionId) }.isSuccess }
    }

    @Test
    fun declinedVersionIsNotOfferedByTheNextCheck() {
        startAndWaitForCheck()
        pumpUntil("dialog") { dialog() != null }
        dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Declining stores the release number under "declined" in the "kino-update" preferences; 0
        // is the value read when nothing was declined.
        pumpUntil("declined") { app.getSharedPreferences("kino-update", Context.MODE_PRIVATE).getInt("declined", 0) == 69 }
        val shown = ShadowDialog.getShownDialogs().size
        // Steps of ten minutes let the next check come due.
        pumpUntil("second check", stepMs = 600_000) { checks() >= 2 }
        pumpUntil { activity.mainLooper.queue.isIdle }
        // The count of shown dialogs is unchanged, so the second check offered nothing.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun releaseNotNewerThanTheInstalledBuildIsNotOffered() {
        // Release 68 is not newer than the installed build, so no dialog may appear.
        stub.releases["mobile"] = KinoServerStub.Release(68, "0.1.68", SampleMedia.APK)
        startAndWaitForCheck()
        assertEquals(null, dialog())
    }

    @Test
    fun offlineServerAtTheCheckOffersNothingAndThrowsNothing() {
        var thrown: Throwable? = null
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // Swaps the current thread's uncaught-exception handler to catch any crash from the failed
        // check; the finally block restores it for later tests.
        thread.setUncaughtExceptionHandler { _, e -> thrown = e }
        try {
            stub.online = false
            startAndWaitForCheck()
            // The answer arrives after the request is counted; give it time to fail the check.
            val end = System.currentTimeMillis() + 2_000
            pumpUntil { thrown != null || System.currentTimeMillis() > end }
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        assertNull(thrown)
        assertNull(dialog())
    }

    @Test
    fun failedDownloadShowsItsMessage() {
        startAndWaitForCheck()
        pumpUntil("dialog") { dialog() != null }
        // Going offline after the offer makes the download fail; the stub then answers 503, and
        // the toast reports it.
        stub.online = false
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pumpUntil("failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Aktualizaci se nepodařilo") == true }
        assertEquals("Aktualizaci se nepodařilo stáhnout (server odpověděl 503).", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offerRulesHonourDeclinedManualAndOlder() {
        val release = AndroidRelease(70, "0.1.70", "http://x/a.apk")
        // The arguments are the installed number, the declined number, the release and the manual
        // flag; a newer release with nothing declined (0) is offered.
        assertTrue(shouldOffer(68, 0, release, manual = false))
        assertFalse(shouldOffer(68, 70, release, manual = false))
        // A manual check ignores the declined number but still needs a newer release, and a null
        // release is never offered.
        assertTrue(shouldOffer(68, 70, release, manual = true))
        assertFalse(shouldOffer(70, 0, release, manual = true))
        assertFalse(shouldOffer(68, 0, null, manual = true))
    }
}
