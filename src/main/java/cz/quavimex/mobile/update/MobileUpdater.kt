/*
 * Checks the server for a newer mobile release and offers it in a dialog, either on a timer or on
 * demand. check asks KinoApi for the latest release and filters it through shouldOffer. offer
 * shows the dialog: its positive button hands the release to ApkUpdater, and its negative button
 * stores the declined versionCode in shared preferences. Every step runs as a coroutine in the
 * supplied scope, so the periodic loop lasts as long as that scope.
 */
package cz.quavimex.mobile.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import cz.quavimex.core.data.AndroidRelease
import cz.quavimex.core.data.KinoApi
import cz.quavimex.core.update.ApkUpdater
import cz.quavimex.core.update.UpdateResult
import cz.quavimex.core.update.updateAvailable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Automatická kontrola nové verze: po startu a pak každých šest hodin se ptá
 * serveru na nejnovější mobilní build; když je novější než nainstalovaný,
 * nabídne stažení.
 *
 * "Teď ne" si pamatuje pro danou verzi; novější build nabídne znovu.
 */
class MobileUpdater(
    private val context: Context,
    private val api: KinoApi,
    private val installedVersionCode: Int,
    private val scope: CoroutineScope,
) {
    /**
     * Holds only the declined versionCode, which survives app restarts.
     */
    private val prefs = context.getSharedPreferences("kino-update", Context.MODE_PRIVATE)

    /**
     * The loop keeps the given activity for its whole life, and every call starts another
     * independent loop.
     */
    fun scheduleChecks(activity: Activity) {
        scope.launch {
            delay(FIRST_CHECK_MS)
            while (true) {
                // Automatic checks show nothing unless an update is offered.
                check(activity, manual = false)
                delay(INTERVAL_MS)
            }
        }
    }

    /** Ruční kontrola ohlásí i výsledek bez aktualizace a nabídne i odmítnutou verzi */
    fun check(activity: Activity, manual: Boolean) {
        scope.launch {
            val release = api.latestRelease(VARIANT)
            if (release == null) {
                if (manual) toast("Server o žádné novější verzi neví.")
                return@launch
            }
            // Example: installed 40, declined 42, release 42, with updateAvailable true. An
            // automatic check shows nothing, a manual one offers 42, and release 43 would be
            // offered either way.
            if (!shouldOffer(installedVersionCode, declinedVersionCode(), release, manual)) {
                // Also reached when updateAvailable rejects the release, so the message shows the
                // server's version name.
                if (manual) toast("Kino je aktuální (verze ${release.versionName}).")
                return@launch
            }
            offer(activity, release)
        }
    }

    private fun offer(activity: Activity, release: AndroidRelease) {
        // Končící aktivita už dialog neukáže.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle("Nová verze Kina")
            .setMessage("Je k dispozici verze ${release.versionName}. Stáhnout a nainstalovat?")
            .setPositiveButton("Aktualizovat") { _, _ -> install(release) }
            .setNegativeButton("Teď ne") { _, _ ->
                prefs.edit().putInt(DECLINED, release.versionCode).apply()
            }
            .show()
    }

    private fun install(release: AndroidRelease) {
        toast("Stahuju aktualizaci…")
        scope.launch {
            // Only a failure is reported, with the updater's own message.
            when (val result = ApkUpdater(context).downloadAndInstall(release)) {
                // Předáno systémovému instalátoru.
                is UpdateResult.Handed -> Unit
                is UpdateResult.Failed -> toast(result.message)
            }
        }
    }

    /**
     * 0 means nothing was declined yet, so shouldOffer's strict greater-than passes any positive
     * versionCode.
     */
    private fun declinedVersionCode(): Int = prefs.getInt(DECLINED, 0)

    private fun toast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    private companion object {
        const val VARIANT = "mobile"
        const val FIRST_CHECK_MS = 15_000L
        /**
         * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms.
         */
        const val INTERVAL_MS = 6 * 60 * 60 * 1000L
        const val DECLINED = "declined"
    }
}

/** Rozhodnutí, zda nabídnout aktualizaci */
fun shouldOffer(
    installedVersionCode: Int,
    declinedVersionCode: Int,
    release: AndroidRelease?,
    manual: Boolean,
): Boolean = updateAvailable(installedVersionCode, release) &&
    (manual || release!!.versionCode > declinedVersionCode)
