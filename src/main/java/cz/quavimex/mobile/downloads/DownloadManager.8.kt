package cz.quavimex.mobile.downloads

import android.util.Log
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class DownloadManager(
    private val http: DownloadHttp,
    private val maxRenewals: Int,
) {
    private var stopped: Boolean = false

    // Downloads one entry, retries or renews its link on failure, and records the outcome.
    private suspend fun run(key: String) {
        val entry = find(snapshot(), key) ?: return
        patch(key) { runLambda0(it) }
        emit()
        val videoFile = absolute(entry.video) ?: return
        // Data goes to the ".part" file and becomes the video file only after the length check
        // passes.
        val partFile = File(videoFile.path + ".part")
        withContext(Dispatchers.IO) { partFile.parentFile?.mkdirs() }
        val done = Ref.LongRef()
        // Resume from whatever an earlier run left in the partial file; a missing file gives 0.
        done.element = withContext(Dispatchers.IO) { partFile.length() }

        val firstLink = link(entry.ident, false)
        val initialUrl = firstLink.getOrElse { cause ->
            fail(key, cause.message ?: "odkaz se nevydal")
            return
        }

        var current = initialUrl
        var renewals = 0
        var failures = 0
        var restarted = false
        while (true) {
            // Checked before every attempt, so a stop takes effect between retries.
            if (stopped) return
            val outcome: DownloadOutcome = http.video(current, done.element, partFile) { received, expected ->
                runLambda2(this, key, received, expected)
            }
            // Keep the bytes reached even on failure, so the next attempt resumes from there
            // instead of from the start.
            done.element = outcome.bytes
            when (outcome) {
                is DownloadOutcome.Done -> break
                is DownloadOutcome.Aborted -> {
                    val latest = find(snapshot(), key)
                    patch(key) { runLambda4(done, latest, it) }
                    save()
                    emit()
                    return
                }
                is DownloadOutcome.Status, is DownloadOutcome.Failed -> {
                    val status = (outcome as? DownloadOutcome.Status)?.status
                    // 416: the server cannot resume the partial file, so it is started over once.
                    if (status == 416) {
                        if (restarted) {
                            fail(key, "Server neumí navázat na rozdělaném souboru.")
                            return
                        }
                        withContext(Dispatchers.IO) { partFile.delete() }
                        restarted = true
                        done.element = 0L
                        patch(key) { runLambda5(it) }
                        emit()
                        continue
                    }
                    // A failure without an HTTP status is treated like an expired link and gets a
                    // fresh one.
                    val verdict = if (status != null) verdictForStatus(status) else LinkVerdict.RENEW
                    if (verdict == LinkVerdict.FAIL) {
                        val message = (outcome as? DownloadOutcome.Status)?.message
                            ?: (outcome as? DownloadOutcome.Failed)?.message
                        fail(key, message ?: "Webshare odpověděl ${status ?: "?"}")
                        return
                    }
                    if (verdict == LinkVerdict.RENEW) {
                        renewals++
                        if (renewals > maxRenewals) {
                            fail(key, "Odkaz vypršel příliš mnohokrát — zkus to znovu později.")
                            return
                        }
                        // Only transport failures back off before renewing; status-driven renewals
                        // ask for a new link at once.
                        if (outcome is DownloadOutcome.Failed) {
                            failures++
                            delay(retryDelayMs(failures))
                        }
                        current = link(entry.ident, true).getOrElse { cause ->
                            fail(key, cause.message ?: "odkaz se nevydal")
                            return
                        }
                        continue
                    }
                    // Any other verdict retries the same link after a delay that grows with the
                    // failure count.
                    failures++
                    delay(retryDelayMs(failures))
                }
            }
        }

        val latest = find(snapshot(), key) ?: return
        val total = latest.bytesTotal
        // A total of 0 means the size is unknown, so the length check is skipped.
        if (total > 0L && done.element != total) {
            fail(key, "Soubor je neúplný (${done.element} z $total bajtů) — zkus to znovu.")
            return
        }

        withContext(Dispatchers.IO) { partFile.renameTo(videoFile) }
        patch(key) { runLambda3(done, total, it) }
        save()
        emit()
        Log.i("KinoDownloads", "stažené: ${entryLabel(entry)}")
    }
}
