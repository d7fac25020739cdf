/*
 * Drives device pairing in one coroutine: it requests a pairing code, reports it through onStatus
 * as waiting, then polls for tokens until they arrive, a non-pending error occurs, or the expiry
 * deadline passes. On success the tokens go to the session before "done" is reported and onPaired
 * is called. At most one pairing job is tracked: start replaces it and cancel clears it.
 */
package cz.quavimex.mobile.web

import android.util.Log
import cz.quavimex.core.data.KinoApi
import cz.quavimex.core.data.KinoError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Spustí párování zařízení a opakovaně se ptá serveru, dokud uživatel kód neschválí
 * nebo kód nevyprší.
 */
class PairingController(
    private val api: KinoApi,
    private val session: WebSession,
    private val scope: CoroutineScope,
    private val deviceName: String,
    /** (stav, uživatelský kód, chyba). Stavy: `waiting`, `done`, `error`. */
    private val onStatus: (state: String, code: String?, error: String?) -> Unit,
    private val onPaired: () -> Unit,
) {
    /**
     * The current pairing coroutine, set by start and cleared by cancel.
     */
    private var job: Job? = null

    /** Úplná ověřovací URI z odpovědi na zahájení párování. */
    @Volatile
    var verificationUri: String? = null
        private set

    /** Vrátí běžící úlohu. */
    fun start(): Job {
        // Cancel any earlier run so two loops never poll at once.
        job?.cancel()
        job = scope.launch {
            val start = try {
                api.startPairing(deviceName, "android")
            } catch (e: CancellationException) {
                // Rethrow so cancellation stops the coroutine instead of being reported as an
                // error.
                throw e
            } catch (e: Throwable) {
                onStatus("error", null, e.message ?: "Kód se nepodařilo získat")
                return@launch
            }
            verificationUri = start.verificationUriComplete
            onStatus("waiting", start.userCode, null)

            // For example, expiresIn 600 puts the deadline 600000 ms ahead of the current
            // wall-clock time.
            val deadline = System.currentTimeMillis() + start.expiresIn * 1000L
            // Vždy kladné: `interval: 0` by jinak cpal požadavky v těsné smyčce.
            var pollInterval = maxOf(1, start.interval)
            // `authorization_pending` může nést nový interval, který pak platí pro další čekání.
            if (!scope.isActive) return@launch
            // Wait one interval before the first poll.
            delay(pollInterval * 1000L)
            while (System.currentTimeMillis() < deadline) {
                val tokens = try {
                    api.pollPairingTokens(start.deviceCode)
                } catch (e: KinoError.AuthorizationPending) {
                    // A pending reply keeps polling with its interval, clamped so 0 becomes 1
                    // second.
                    pollInterval = maxOf(1, e.intervalSeconds)
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Log.w(TAG, "párování selhalo", e)
                    onStatus("error", null, e.message ?: "Párování selhalo")
                    return@launch
                }
                if (tokens != null) {
                    // Store the tokens first, so onPaired runs with the session already signed in.
                    session.signIn(tokens)
                    onStatus("done", null, null)
                    onPaired()
                    return@launch
                }
                if (!scope.isActive) return@launch
                delay(pollInterval * 1000L)
            }
            // Reached only when the deadline passes without tokens.
            onStatus("error", null, "Kód vypršel, vyžádej si nový")
        }
        return job!!
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    private companion object {
        const val TAG = "KinoPairing"
    }
}
