package cz.quavimex.core.player

import cz.quavimex.core.data.StreamLink
import cz.quavimex.core.data.StreamLinkSource
import java.io.IOException
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the current stream link of each ident and asks [source] for a renewed one when that link
 * has expired or the server refused it.
 */
class StreamLinkProvider(
    private val source: StreamLinkSource,
    private val sessionId: String,
) {
    private val links = ConcurrentHashMap<String, StreamLink>()
    private val refused = ConcurrentHashMap.newKeySet<String>()

    /** Records the link that the page already has for [ident]. */
    suspend fun seed(ident: String, url: String, expiresAt: String?, sizeBytes: Long?) {
        links[ident] = StreamLink(ident, url, expiresAt.orEmpty(), sizeBytes)
        refused.remove(ident)
    }

    fun clear() {
        links.clear()
        refused.clear()
    }

    /** The server refused the current link of [ident]; the next [current] renews it. */
    fun markExpired(ident: String) {
        refused.add(ident)
    }

    /** The usable link of [ident], and whether it had to be renewed for this call. */
    suspend fun current(ident: String): Pair<StreamLink, Boolean> {
        val link = links[ident]
        if (link != null && ident !in refused && !expired(link)) return link to false
        val fresh = source.streamLink(ident, sessionId, renewal = true)
            ?: throw IOException("odkaz pro $ident se nepodařilo obnovit")
        links[ident] = fresh
        refused.remove(ident)
        return fresh to true
    }

    /** An empty or unreadable expiry counts as not expired. */
    private fun expired(link: StreamLink): Boolean {
        val at = runCatching { Instant.parse(link.expiresAt) }.getOrNull() ?: return false
        return !Instant.now().isBefore(at)
    }
}
