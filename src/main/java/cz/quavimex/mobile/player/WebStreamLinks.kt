/*
 * Fetches a playable stream link for a media ident. It POSTs a JSON request to the client stream
 * endpoint through the shared DownloadHttp client, then maps the JSON reply onto a StreamLink.
 */
package cz.quavimex.mobile.player

import cz.quavimex.core.data.StreamLink
import cz.quavimex.core.data.StreamLinkSource
import cz.quavimex.mobile.downloads.DownloadHttp
import java.io.IOException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Android odkaz na přehrání z webu */
class WebStreamLinks(private val http: DownloadHttp) : StreamLinkSource {
    override suspend fun streamLink(ident: String, sessionId: String?, renewal: Boolean): StreamLink {
        val body = buildJsonObject {
            put("ident", JsonPrimitive(ident))
            sessionId?.let { put("sessionId", JsonPrimitive(it)) }
            // Příznak obnovy se posílá jen u obnoveného odkazu.
            if (renewal) put("renewal", JsonPrimitive(true))
        }
        val (status, json) = http.json("/klient/stream", "POST", body)
        // Gives the key's string content, or null when the reply has no JSON body, lacks the key,
        // or holds JSON null there.
        fun str(key: String) = json?.get(key)?.jsonPrimitive?.contentOrNull
        val url = str("url")
        // A 200 reply without a url also fails, so callers get an IOException with the status
        // instead of a partial link.
        if (status != 200 || url == null) throw IOException("odkaz se nepodařilo obnovit (stav $status)")
        // A missing expiresAt becomes an empty string, and a non-numeric sizeBytes becomes null.
        return StreamLink(
            ident = ident,
            url = url,
            expiresAt = str("expiresAt").orEmpty(),
            sizeBytes = str("sizeBytes")?.toLongOrNull(),
        )
    }
}
