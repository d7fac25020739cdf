/*
 * Fetches a release APK over HTTP into the cache, then streams it into a PackageInstaller session
 * and commits that session with a broadcast PendingIntent as the status callback.
 * downloadAndInstall runs both steps on the IO dispatcher and maps each failure to
 * UpdateResult.Failed with a Czech message. Handed means only that the commit was issued, not that
 * installation finished. The installer's status broadcast reaches ConfirmReceiver, which starts
 * the confirmation activity the system asks for.
 */
package cz.quavimex.core.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.core.content.ContextCompat
import cz.quavimex.core.data.AndroidRelease
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a release's APK into the app's cache and hands it to the system installer through a
 * PackageInstaller session.
 */
class ApkUpdater(private val context: Context) {
    private val client = OkHttpClient()

    suspend fun downloadAndInstall(release: AndroidRelease): UpdateResult = withContext(Dispatchers.IO) {
        // The name carries versionCode, so downloading the same version again writes over the same
        // file.
        val apk = File(context.cacheDir, "updates/kino-${release.versionCode}.apk")
        val downloaded = runCatching {
            apk.parentFile?.mkdirs()
            client.newCall(Request.Builder().url(release.apkUrl).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    // This returns from the whole withContext at once and skips the copy. The
                    // message quotes the status code.
                    return@withContext UpdateResult.Failed("Aktualizaci se nepodařilo stáhnout (server odpověděl ${response.code}).")
                }
                apk.outputStream().use { body.byteStream().copyTo(it) }
            }
        }
        // Any exception in the download block, such as an IOException from the call or from the
        // file write, is reported as a connection problem.
        if (downloaded.isFailure) return@withContext UpdateResult.Failed("Aktualizaci se nepodařilo stáhnout — zkontroluj připojení.")
        runCatching { install(apk) }.fold(
            onSuccess = { UpdateResult.Handed },
            onFailure = { UpdateResult.Failed("Instalaci se nepodařilo spustit: ${it.message ?: "neznámá chyba"}") },
        )
    }

    private fun install(apk: File) {
        val installer = context.packageManager.packageInstaller
        // MODE_FULL_INSTALL means the session carries a complete APK.
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            session.openWrite("kino.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync makes the written bytes durable before the stream closes and the session
                // is committed.
                session.fsync(out)
            }
            // The installer answers with the confirmation screen that the user must see.
            val action = "${context.packageName}.UPDATE_STATUS"
            // The receiver is registered on the application context and is not exported. The
            // registration runs again on every install call.
            ContextCompat.registerReceiver(context.applicationContext, ConfirmReceiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
            // The session id is used as the request code, so each session gets its own
            // PendingIntent. FLAG_MUTABLE lets the installer add its status extras to the intent.
            val status = PendingIntent.getBroadcast(
                context, sessionId, Intent(action).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
    }

    private object ConfirmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only STATUS_PENDING_USER_ACTION is acted on; success and failure statuses are
            // ignored here.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // NEW_TASK is needed because the receiver's context is not an activity.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
