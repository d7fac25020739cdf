/*
 * Sends JSON requests to the Kino server and turns its answers into pairing, token and release
 * objects. Every public call goes through request, which runs on the IO dispatcher, adds the
 * platform header and, once accounts holds an access token, a bearer Authorization header. The
 * caller decodes a 2xx body. Any other status, or an IOException from the call, becomes a
 * KinoError subtype chosen from the error body and the status. pollPairingTokens stores the
 * decoded tokens in accounts, so requests made after it carry the new access token.
 */
package cz.quavimex.core.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client of the Kino API at [baseUrl]. Failures are [KinoError]s: transport failures
 * [KinoError.Network], refusals the case that fits the status.
 */
class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
) {
    private val client = OkHttpClient()
    /**
     * ignoreUnknownKeys lets answers carry fields that the data classes lack without failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Starts device pairing; the user then approves [PairingStart.userCode]. */
    suspend fun startPairing(deviceName: String, platform: String): PairingStart {
        val body = buildJsonObject {
            put("deviceName", deviceName)
            put("platform", platform)
        }
        // A non-null body makes request send a POST, and the decoded answer holds the codes that
        // pollPairingTokens and the user need.
        return json.decodeFromString(PairingStart.serializer(), request("/pairing/start", body.toString()))
    }

    /**
     * Tokens once the code is approved; throws [KinoError.AuthorizationPending] while it is not.
     */
    suspend fun pollPairingTokens(deviceCode: String): TokenPair {
        val body = buildJsonObject { put("deviceCode", deviceCode) }
        val tokens = json.decodeFromString(TokenPair.serializer(), request("/pairing/token", body.toString()))
        // Saving runs only after a 2xx answer has decoded. A pending or refused answer throws
        // inside request before this line, so nothing is stored while approval is awaited.
        accounts.save(tokens)
        return tokens
    }

    /** The newest release of [variant], or null when the server can't give one (any [KinoError]). */
    suspend fun latestRelease(variant: String): AndroidRelease? =
        try {
            json.decodeFromString(AndroidRelease.serializer(), request("/releases/latest?variant=$variant", null))
        } catch (e: KinoError) {
            // Every KinoError gives null, including Network, so a caller sees an unreachable
            // server the same way as a missing release.
            null
        }

    /** GET without [body], POST with it; returns the body of a 2xx answer. */
    private suspend fun request(path: String, body: String?): String = withContext(Dispatchers.IO) {
        // Headers are built for each call, and the token is read from accounts each time, so a
        // token saved by pollPairingTokens is used from the next request on.
        val builder = Request.Builder().url(baseUrl + path)
            .header("Accept", "application/json")
            .header("X-Kino-Platform", accounts.platform)
        accounts.accessToken?.let { builder.header("Authorization", "Bearer $it") }
        // Without a body the builder keeps its default GET method.
        if (body != null) builder.post(body.toRequestBody("application/json".toMediaType()))
        val (status, text, retryAfter) = try {
            client.newCall(builder.build()).execute().use {
                // The body is read inside use, so the response is closed before the status is
                // handled. A missing body becomes an empty string, and a Retry-After that is not a
                // whole number of seconds becomes null.
                Triple(it.code, it.body?.string().orEmpty(), it.header("Retry-After")?.toIntOrNull())
            }
        } catch (e: IOException) {
            // Only an IOException from the call itself becomes Network; the status checks below
            // never run in that case.
            throw KinoError.Network("Server Kina je nedostupný", e)
        }
        if (status in 200..299) return@withContext text
        // A body that is not a JSON object, such as an empty string, HTML or an array, gives null,
        // so every lookup below falls back to its default.
        val error = runCatching { json.parseToJsonElement(text) as JsonObject }.getOrNull()
        val message = error?.get("message")?.jsonPrimitive?.content
        throw when {
            // authorization_pending is checked before any status, so it wins whatever the code is.
            // For example, a 400 with error authorization_pending and interval 10 gives
            // AuthorizationPending(10), and a missing or non-integer interval gives 5.
            error?.get("error")?.jsonPrimitive?.content == "authorization_pending" ->
                KinoError.AuthorizationPending(error["interval"]?.jsonPrimitive?.intOrNull ?: 5)
            status == 401 || status == 403 -> if (message != null) KinoError.Unauthorized(message) else KinoError.Unauthorized()
            status == 404 || status == 410 -> KinoError.NotFound(message ?: "Nenalezeno")
            status == 429 -> KinoError.RateLimited(message ?: "Příliš mnoho požadavků", retryAfter)
            // For example, a 502 with no JSON body gives Upstream with a message naming 502 and
            // the Retry-After seconds, if the header had any.
            status >= 500 -> KinoError.Upstream(message ?: "Server odpověděl $status", retryAfter)
            else -> KinoError.Unexpected(message ?: "Server odpověděl $status")
        }
    }
}
