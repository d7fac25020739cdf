/*
 * Keeps a foreground service running while downloads are active and shows their status text in an
 * ongoing notification. Callers only use update: when busy, it ensures the channel exists and asks
 * the system to start the service with the status in the intent, and when idle it stops the
 * service. Each start command re-posts the same notification id, so a new status replaces the old
 * text instead of adding another notification.
 */
package cz.quavimex.mobile.downloads

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import cz.quavimex.mobile.MainActivity
import cz.quavimex.mobile.R

/**
 * Služba na popředí, která po dobu stahování ukazuje jeho stav v oznámení.
 */
class DownloadService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs on every command because a service started with
        // startForegroundService must enter the foreground promptly, and a missing status falls
        // back to the default text.
        val status = intent?.getStringExtra(EXTRA_STATUS) ?: "Stahuje se…"
        startForeground(NOTIFICATION_ID, notification(this, status))
        // After a process kill the system does not recreate the service, so it only returns
        // through a later update call.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val EXTRA_STATUS = "status"
        private const val CHANNEL = "downloads"
        private const val NOTIFICATION_ID = 1

        /**
         * Spustí službu se stavem [status], nebo ji zastaví, když se nic nestahuje.
         */
        fun update(context: Context, busy: Boolean, status: String) {
            val intent = Intent(context, DownloadService::class.java)
                .putExtra(EXTRA_STATUS, status)
            if (!busy) {
                context.stopService(intent)
                return
            }
            ensureChannel(context)
            // A refused foreground start is caught and only logged, so update returns normally
            // even when no notification appears.
            runCatching {
                context.startForegroundService(intent)
            }.onFailure { 
                Log.w("KinoDownloads", "službu na pozadí systém nepustil", it) 
            }
        }

        private fun notification(context: Context, status: String): Notification {
            ensureChannel(context)
            val open = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val contentIntent = PendingIntent.getActivity(
                context,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            return Notification.Builder(context, CHANNEL)
                .setContentTitle("Kino stahuje")
                .setContentText(status)
                .setSmallIcon(cz.quavimex.core.R.drawable.splash_logo)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build()
        }

        private fun ensureChannel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // An existing channel is left untouched, so later changes to its name or importance
            // here do not reach installed channels.
            if (manager.getNotificationChannel(CHANNEL) != null) return
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    context.getString(R.string.downloads_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = context.getString(R.string.downloads_channel_description)
                },
            )
        }
    }
}
