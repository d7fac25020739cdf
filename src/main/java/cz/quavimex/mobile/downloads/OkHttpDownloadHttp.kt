/*
 * Performs the HTTP work behind downloads: JSON API calls against a base URL, plain file fetches,
 * and a resumable video stream written to disk with progress callbacks. Each method moves to the
 * IO dispatcher and runs a blocking OkHttp call, and the default client takes cookies from the
 * WebView cookie jar. Only the video call is kept in a shared volatile field, so that cancel from
 * another thread can abort it. Network errors come back as return values rather than exceptions.
 */
package cz.quavimex.mobile.downloads

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Production [DownloadHttp] over OkHttp. JSON/files block (IO pool); the video stream is cancellable. */
class OkHttpDownloadHttp(
    private val webUrl: String,
    private val userAgent: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(WebViewCookieJar())
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS) // no overall call timeout
        .build(),
) : DownloadHttp {

    /**
     * Set only by video; json and file calls never store their call, so cancel cannot stop them.
     */
    @Volatile private var running: Call? = null

    override suspend fun json(path: String, method: String, body: JsonElement?): Pair<Int, JsonObject?> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(webUrl + path)
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
            // A body forces POST; with no body, "POST" sends an empty JSON object, and any other
            // method stays the builder's default GET.
            if (body != null)
                req.post(body.toString().toRequestBody("application/json".toMediaType()))
            else if (method == "POST")
                req.post("{}".toRequestBody("application/json".toMediaType()))
            try {
                client.newCall(req.build()).execute().use { r ->
                    val text = r.body?.string().orEmpty()
                    // A reply that is not a JSON object yields null while the status is still
                    // returned, e.g. a 500 with an HTML page gives (500, null).
                    val obj = runCatching { libraryJson.parseToJsonElement(text) as? JsonObject }.getOrNull()
                    r.code to obj
                }
            } catch (_: IOException) {
                // Code 0 means no response arrived at all.
                0 to null
            }
        }

    override suspend fun file(url: String, target: File): Boolean = withContext(Dispatchers.IO) {
        // If the directory cannot be made, opening the stream throws an IOException, which is
        // reported as false.
        target.parentFile?.mkdirs()
        val req = Request.Builder().url(url).header("User-Agent", userAgent).build()
        try {
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext false
                val body = r.body ?: return@withContext false
                // Any existing target is overwritten from the start.
                FileOutputStream(target).use { out -> body.byteStream().copyTo(out) }
                true
            }
        } catch (_: IOException) {
            false
        }
    }

    override suspend fun video(
        url: String, offset: Long, target: File, onProgress: (Long, Long) -> Unit,
    ): DownloadOutcome = withContext(Dispatchers.IO) {
        target.parentFile?.mkdirs()
        val req = Request.Builder().url(url).header("User-Agent", userAgent)
        // For example, offset 1000 asks for byte 1000 through the end.
        if (offset > 0) req.header("Range", "bytes=$offset-")
        val call = client.newCall(req.build())
        // Published before execute so that cancel() from another thread breaks the blocking read,
        // which then lands in the catch as Aborted.
        running = call
        // Starts at the bytes already on disk so progress is absolute; total stays 0 when the
        // length is unknown.
        var written = offset
        var total = 0L
        try {
            call.execute().use { r ->
                when {
                    !r.isSuccessful -> return@withContext DownloadOutcome.Status(written, r.code, r.message)
                    // We asked to resume but the server ignored the Range and is replaying
                    // the whole file: splicing that onto our partial would corrupt it.
                    offset > 0 && r.code != 206 -> return@withContext DownloadOutcome.Status(written, CANNOT_RESUME, "server neumí navázat")
                }
                val body = r.body ?: return@withContext DownloadOutcome.Failed(written, "prázdná odpověď")
                val remaining = body.contentLength()
                // contentLength is -1 when unknown; for a 206 it counts only the remainder, e.g.
                // offset 1000 plus 4000 remaining gives total 5000.
                if (remaining > 0) total = offset + remaining

                // Append mode when resuming, so new bytes follow the partial file; a fresh
                // download truncates it.
                FileOutputStream(target, offset > 0).use { out ->
                    val buf = ByteArray(256 * 1024)
                    body.byteStream().use { input ->
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            written += n
                            // Runs on the IO thread after each chunk, so UI updates must switch
                            // threads themselves.
                            onProgress(written, total)
                        }
                    }
                    out.flush()
                }
                DownloadOutcome.Done(target.length())
            }
        } catch (e: Throwable) {
            // Report how much already reached the disk.
            if (call.isCanceled()) DownloadOutcome.Aborted(target.length())
            else DownloadOutcome.Failed(target.length(), e.message ?: "síť")
        } finally {
            // Cleared on every exit path, so a later cancel() does not reach a finished call.
            running = null
        }
    }

    override fun cancel() {
        // Does nothing when no video download is running.
        running?.cancel()
    }
}
