package cz.quavimex.mobile.downloads

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DownloadManager {
    /**
     * SupervisorJob keeps the scope usable after a child fails, so later startPump calls can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var stopped = false

    /** Běžící smyčka stahovače. Skončí po vyčerpání fronty nebo po nastavení [stopped]. */
    private var pump: Job? = null

    /** Právě stahovaný díl. */
    private var currentKey: String? = null

    /**
     * Spustí stahovací smyčku, pokud už neběží. Smyčka bere díly z fronty
     * po jednom a po jejím skončení ohlásí stav.
     */
    private fun startPump() {
        if (stopped) return
        // Keeps at most one loop running at a time.
        if (pump?.isActive == true) return
        pump = scope.launch {
            while (!stopped) {
                val library = snapshot()
                // A null result means the queue is empty, which ends the loop and leads to the
                // single emit() after it.
                val next = library.nextQueued() ?: break
                currentKey = next.key
                try {
                    run(next.key)
                } catch (t: Throwable) {
                    // A throwable without a message still gets readable error text.
                    val message = t.message ?: "neznámá chyba"
                    fail(next.key, message)
                } finally {
                    // Cleared whether the item succeeded or failed.
                    currentKey = null
                }
            }
            emit()
        }
    }

    /** Označí díl jako chybný, uloží knihovnu a ohlásí stav. */
    private suspend fun fail(key: String, message: String) {
        Log.w("KinoDownloads", "stahování $key selhalo: $message")
        patch(key) { it.copy(state = DownloadState.ERROR, error = message) }
        save()
        emit()
    }
}
