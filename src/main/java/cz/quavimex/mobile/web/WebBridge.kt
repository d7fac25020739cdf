package cz.quavimex.mobile.web

import android.util.Log
import android.webkit.JavascriptInterface
import cz.quavimex.mobile.LocalPages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Lets the web UI reach native code. The page calls [call] and gets its answer through
 * [settle], asks [sync] for immediate answers, and receives unprompted events through [emit].
 */
class WebBridge(
    private val scope: CoroutineScope,
    /** Origin of the remote web app; it may call everything except pairing and connection methods. */
    private val webOrigin: String?,
    private val evaluate: (String) -> Unit,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    /** Origin of the page currently loaded; decides which methods it may call. */
    @Volatile
    var currentOrigin: String? = null

    private val handlers = mutableMapOf<String, suspend (JsonObject) -> JsonElement?>()
    private val syncHandlers = mutableMapOf<String, () -> JsonElement>()

    /** Registers the asynchronous handler for [method]. */
    fun handle(method: String, handler: suspend (JsonObject) -> JsonElement?) {
        handlers[method] = handler
    }

    /** Registers the synchronous handler for [method]. Keep it small. */
    fun handleSync(method: String, handler: () -> JsonElement) {
        syncHandlers[method] = handler
    }

    /**
     * Called from WebKit's JS thread. The matching [handle] runs in [scope]; its result or
     * error settles the page's call [id].
     */
    @JavascriptInterface
    fun call(id: String, method: String, argsJson: String) {
        // The origin check comes before the handler lookup, so a refused method is reported as
        // refused even when no handler is registered for it.
        if (!allowed(method)) {
            settle(id, ok = false, payload = message("Tohle volání z týhle stránky nepustíme: $method"))
            return
        }
        val handler = handlers[method]
        if (handler == null) {
            settle(id, ok = false, payload = message("Tahle verze appky neumí $method"))
            return
        }
        // Arguments that are not valid JSON, or are not an object, become an empty object, so the
        // handler still runs and the call still settles.
        val args = runCatching { json.parseToJsonElement(argsJson) as? JsonObject }.getOrNull()
            ?: JsonObject(emptyMap())
        // The handler runs in scope, not on WebKit's JS thread. Success and failure both settle id
        // with the same id the page sent.
        scope.launch {
            runCatching { handler(args) }.fold(
                onSuccess = { settle(id, ok = true, payload = it) },
                onFailure = { cause ->
                    Log.w(TAG, "vol\u00e1n\u00ed $method selhalo", cause)
                    settle(id, ok = false, payload = message(cause.message ?: "Něco se nepovedlo"))
                },
            )
        }
    }

    /**
     * Answers synchronously; returns an empty string when the method is not allowed, unknown,
     * or its handler fails.
     */
    @JavascriptInterface
    fun sync(method: String): String {
        if (!allowed(method)) return ""
        val handler = syncHandlers[method] ?: return ""
        // toString() runs inside runCatching too, so a failure while handling or encoding becomes
        // the empty string.
        return runCatching { handler().toString() }.getOrDefault("")
    }

    /** Device to web, for unprompted news. */
    fun emit(channel: String, payload: JsonElement) {
        evaluate(jsEmit(channel, payload))
    }

    private fun settle(id: String, ok: Boolean, payload: JsonElement?) {
        evaluate(jsSettle(id, ok, payload))
    }

    private fun message(text: String): JsonElement =
        buildJsonObject { put("message", text) }

    /**
     * Bundled pages may call everything; the web app's origin may call everything except
     * pairing and connection methods; any other origin, or none, may call nothing.
     */
    private fun allowed(method: String): Boolean {
        // No origin yet means nothing may be called. When webOrigin is null, only bundled pages
        // pass, because a non-null origin never equals null.
        val currentOrigin = currentOrigin ?: return false
        if (currentOrigin == LocalPages.ORIGIN) return true
        if (currentOrigin != webOrigin) return false
        // This is a prefix match, so every method under pairing. or connection. is refused, e.g.
        // pairing.start.
        return !method.startsWith("pairing.") && !method.startsWith("connection.")
    }

    private companion object {
        const val TAG = "KinoBridge"
    }
}
