/*
 * Polls the server's ping endpoint in a coroutine until it answers, waiting longer between tries
 * as attempts grow. watch starts the loop and reports each wait through onStatus, first with a
 * countdown and then with null once the ping starts. On success it calls onBack and the loop ends.
 * watch does nothing while a loop is active, retryNow restarts from the first attempt, and stop
 * cancels the loop.
 */
package cz.quavimex.mobile.web

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ConnectionWatchdog(
	private val webUrl: String,
	private val scope: CoroutineScope,
	private val client: OkHttpClient = OkHttpClient.Builder()
		.connectTimeout(5, TimeUnit.SECONDS)
		.readTimeout(5, TimeUnit.SECONDS)
		.build(),
	private val onStatus: (detail: String?, attempt: Int, nextInSeconds: Int?) -> Unit,
	private val onBack: () -> Unit,
) {
	private var job: Job? = null

	suspend fun ping(): Boolean = withContext(Dispatchers.IO) {
		// Any exception, such as a timeout, makes ping return false instead of throwing.
		runCatching {
			client.newCall(Request.Builder().url("$webUrl/klient/ping").build())
				.execute().use { it.isSuccessful }
		}.getOrDefault(false)
	}

	fun watch(detail: String?) {
		if (job?.isActive == true) return
		job = scope.launch {
			var attempt = 0
			while (true) {
				val delay = retryDelayMs(attempt)
				onStatus(detail, attempt + 1, (delay / 1_000).toInt())
				delay(delay)
				// A null countdown tells the listener the ping is now in progress.
				onStatus(detail, attempt + 1, null)
				if (ping()) {
					onBack()
					break
				}
				attempt++
			}
		}
	}

	fun retryNow() {
		job?.cancel()
		job = null
		// Passing null drops the earlier detail text from later status reports.
		watch(null)
	}

	fun stop() {
		job?.cancel()
		job = null
	}
}
