// Stand-in for the outside Kino server (web address and API), for tests and the console start.
// One small HTTP server on localhost at the port that BuildConfig.KINO_URL names; the API lives
// under KINO_API's path. It keeps its state in memory: pairing codes, issued stream links, the
// files and titles it serves, the heartbeats it got and the latest release per variant.
package cz.quavimex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import cz.quavimex.mobile.BuildConfig
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object KinoServerStub {
    val web: String = BuildConfig.KINO_URL
    private val apiPath: String = URI(BuildConfig.KINO_API).path

    class Pairing(val deviceCode: String, val userCode: String, val expiresAtMs: Long) {
        @Volatile var approved = false
    }

    class Link(val ident: String, val expiresAtMs: Long)

    class Title(val detail: JsonObject, val poster: ByteArray, val episodeNames: Map<Pair<Int, Int>, String>)

    class Release(val versionCode: Int, val versionName: String, val apk: ByteArray)

    val pairings = CopyOnWriteArrayList<Pairing>()
    val links = ConcurrentHashMap<String, Link>()
    /** ident → bytes served as that file. */
    val files = ConcurrentHashMap<String, ByteArray>()
    val titles = ConcurrentHashMap<String, Title>()
    val heartbeats = CopyOnWriteArrayList<JsonObject>()
    val releases = ConcurrentHashMap<String, Release>()
    /** Every request as "METHOD /path", and the Range header of file requests. */
    val requests = CopyOnWriteArrayList<String>()

    @Volatile var online = true
    @Volatile var pairingTtlSeconds = 600
    @Volatile var linkTtlMs = 3_600_000L
    /** Bytes per second for file downloads; 0 is unthrottled. */
    @Volatile var bytesPerSecond = 0L

    private var server: HttpServer? = null

    /** Starts the server once; later calls only reset its state to the sample catalogue. */
    @Synchronized
    fun start(): KinoServerStub {
        if (server == null) {
            val port = URI(web).port
            server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
                executor = Executors.newCachedThreadPool { r -> Thread(r, "kino-stub").apply { isDaemon = true } }
                createContext("/") { ex -> runCatching { route(ex) }.onFailure { send(ex, 500, message("${it.message}")) }; ex.close() }
                start()
            }
        }
        reset()
        return this
    }

    fun reset() {
        pairings.clear(); links.clear(); files.clear(); titles.clear(); heartbeats.clear(); releases.clear(); requests.clear()
        online = true; pairingTtlSeconds = 600; linkTtlMs = 3_600_000L; bytesPerSecond = 0L
        files["bb-s01e01"] = SampleMedia.wav(seconds = 2)
        files["bb-s01e02"] = SampleMedia.wav(seconds = 3)
        titles["tt0903747"] = Title(
            detail = buildJsonObject { put("imdbId", "tt0903747"); put("title", "Perníkový táta"); put("year", 2008) },
            poster = SampleMedia.POSTER,
            episodeNames = mapOf((1 to 1) to "Pilot", (1 to 2) to "Kočka je v pytli"),
        )
        releases["mobile"] = Release(69, "0.1.69", SampleMedia.APK)
    }

    /** Approves a pairing code, as the person does at the verification address. */
    fun approve(userCode: String): Boolean {
        val pairing = pairings.firstOrNull { it.userCode == userCode } ?: return false
        pairing.approved = true
        return true
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = query(ex.requestURI.rawQuery)
        requests += "${ex.requestMethod} $path" + (ex.requestHeaders.getFirst("Range")?.let { " $it" } ?: "")
        if (!online) return send(ex, 503, message("Server je mimo provoz"))
        val body = if (ex.requestMethod == "POST") readJson(ex) else JsonObject(emptyMap())
        when {
            path == "$apiPath/pairing/start" -> pairingStart(ex)
            path == "$apiPath/pairing/token" -> pairingToken(ex, body)
            path == "$apiPath/releases/latest" -> latestRelease(ex, query["variant"].orEmpty())
            path.startsWith("$apiPath/releases/apk/") -> {
                val release = releases[path.substringAfterLast('/').removeSuffix(".apk")]
                if (release == null) send(ex, 404, message("Build nenalezen")) else sendBytes(ex, 200, release.apk, "application/vnd.android.package-archive")
            }
            path == "/parovani" -> approvalPage(ex, query["kod"].orEmpty())
            path == "/klient/ping" -> send(ex, 200, buildJsonObject { put("ok", true) })
            path == "/klient/stream" -> stream(ex, body)
            path.startsWith("/soubory/") -> file(ex, path.removePrefix("/soubory/"))
            path.startsWith("/klient/offline/title/") -> offlineTitle(ex, path.substringAfterLast('/'), query)
            path.startsWith("/plakaty/") -> {
                val title = titles[path.substringAfterLast('/').removeSuffix(".jpg")]
                if (title == null) send(ex, 404, message("Plakát nenalezen")) else sendBytes(ex, 200, title.poster, "image/jpeg")
            }
            path == "/klient/heartbeat" -> heartbeat(ex, body)
            else -> send(ex, 404, message("Nenalezeno: $path"))
        }
    }

    private fun pairingStart(ex: HttpExchange) {
        val userCode = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("").chunked(4).joinToString("-")
        val pairing = Pairing(UUID.randomUUID().toString(), userCode, System.currentTimeMillis() + pairingTtlSeconds * 1000L)
        pairings += pairing
        send(ex, 200, buildJsonObject {
            put("deviceCode", pairing.deviceCode)
            put("userCode", userCode)
            put("verificationUriComplete", "$web/parovani?kod=$userCode")
            put("expiresIn", pairingTtlSeconds)
            put("interval", 1)
        })
    }

    private fun pairingToken(ex: HttpExchange, body: JsonObject) {
        val pairing = pairings.firstOrNull { it.deviceCode == body.str("deviceCode") }
        when {
            pairing == null -> send(ex, 400, message("Neznámý párovací kód"))
            System.currentTimeMillis() >= pairing.expiresAtMs -> send(ex, 410, message("Kód vypršel, vyžádej si nový"))
            !pairing.approved -> send(ex, 400, buildJsonObject { put("error", "authorization_pending"); put("interval", 1) })
            else -> {
                pairings.remove(pairing)
                send(ex, 200, buildJsonObject {
                    put("accessToken", "at-" + UUID.randomUUID())
                    put("refreshToken", "rt-" + UUID.randomUUID())
                    put("expiresIn", 3600)
                })
            }
        }
    }

    private fun approvalPage(ex: HttpExchange, userCode: String) {
        if (ex.requestMethod == "POST") {
            val ok = approve(userCode)
            return sendBytes(ex, if (ok) 200 else 404, (if (ok) "Zařízení spárováno." else "Kód neznáme.").toByteArray(), "text/plain; charset=utf-8")
        }
        val html = "<form method=post action='/parovani?kod=$userCode'><p>Kód $userCode</p><button>Schválit</button></form>"
        sendBytes(ex, 200, html.toByteArray(), "text/html; charset=utf-8")
    }

    private fun latestRelease(ex: HttpExchange, variant: String) {
        val release = releases[variant] ?: return send(ex, 404, message("Žádné vydání pro $variant"))
        send(ex, 200, buildJsonObject {
            put("versionCode", release.versionCode)
            put("versionName", release.versionName)
            put("apkUrl", "${BuildConfig.KINO_API}/releases/apk/$variant.apk")
        })
    }

    private fun stream(ex: HttpExchange, body: JsonObject) {
        val ident = body.str("ident")
        val bytes = ident?.let { files[it] } ?: return send(ex, 404, message("Soubor $ident neexistuje"))
        val token = UUID.randomUUID().toString()
        val expiresAt = System.currentTimeMillis() + linkTtlMs
        links[token] = Link(ident, expiresAt)
        send(ex, 200, buildJsonObject {
            put("url", "$web/soubory/$token/$ident.wav")
            put("expiresAt", Instant.ofEpochMilli(expiresAt).toString())
            put("sizeBytes", bytes.size)
        })
    }

    /** Serves a linked file, with Range (206); an expired link is refused with 410. */
    private fun file(ex: HttpExchange, rest: String) {
        val link = links[rest.substringBefore('/')] ?: return send(ex, 404, message("Odkaz neexistuje"))
        if (System.currentTimeMillis() >= link.expiresAtMs) return send(ex, 410, message("Odkaz vypršel"))
        val bytes = files[link.ident] ?: return send(ex, 404, message("Soubor zmizel"))
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        if (range == null) return sendBytes(ex, 200, bytes, "audio/wav")
        val from = range.groupValues[1].toLong()
        val to = range.groupValues[2].toLongOrNull()?.coerceAtMost(bytes.size - 1L) ?: (bytes.size - 1L)
        if (from >= bytes.size) {
            ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return send(ex, 416, message("Rozsah mimo soubor"))
        }
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        sendBytes(ex, 206, bytes.copyOfRange(from.toInt(), to.toInt() + 1), "audio/wav")
    }

    private fun offlineTitle(ex: HttpExchange, imdbId: String, query: Map<String, String>) {
        val title = titles[imdbId] ?: return send(ex, 404, message("Titul $imdbId neznáme"))
        val season = query["season"]?.toIntOrNull() ?: 0
        val episode = query["episode"]?.toIntOrNull() ?: 0
        send(ex, 200, buildJsonObject {
            put("detail", title.detail)
            put("posterUrl", "$web/plakaty/$imdbId.jpg")
            title.episodeNames[season to episode]?.let { put("episodeName", it) }
        })
    }

    /** Takes beats that name a title and a session; refuses the whole batch otherwise. */
    private fun heartbeat(ex: HttpExchange, body: JsonObject) {
        val beats = (body["beats"] as? JsonArray)?.map { it as? JsonObject }
        if (beats == null || beats.any { it == null || it.str("imdbId") == null || it.str("sessionId") == null }) {
            return send(ex, 400, message("Heartbeat bez titulu nebo relace"))
        }
        heartbeats.addAll(beats.filterNotNull())
        send(ex, 200, buildJsonObject { put("accepted", beats.size) })
    }

    private fun readJson(ex: HttpExchange): JsonObject =
        runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject }
            .getOrDefault(JsonObject(emptyMap()))

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun message(text: String): JsonElement = buildJsonObject { put("message", text) }

    private fun send(ex: HttpExchange, status: Int, json: JsonElement) =
        sendBytes(ex, status, json.toString().toByteArray(), "application/json; charset=utf-8")

    private fun sendBytes(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { out ->
            val rate = bytesPerSecond
            if (rate <= 0 || !type.startsWith("audio")) return out.write(bytes)
            // Throttled in 10 chunks a second, so that a transfer can be paused midway.
            val chunk = maxOf(1, (rate / 10).toInt())
            for (from in bytes.indices step chunk) {
                out.write(bytes, from, minOf(chunk, bytes.size - from))
                out.flush()
                Thread.sleep(100)
            }
        }
    }
}
