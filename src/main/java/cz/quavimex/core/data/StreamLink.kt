package cz.quavimex.core.data

import kotlinx.serialization.Serializable

/**
 * A playable address for [ident]. [expiresAt] is an ISO 8601 time, empty when unknown;
 * [sizeBytes] is null when the server did not say.
 */
@Serializable
data class StreamLink(
    val ident: String,
    val url: String,
    val expiresAt: String,
    val sizeBytes: Long? = null,
)
