package cz.quavimex.core.data

import kotlinx.serialization.Serializable

/**
 * A remote-control command in its serialized form. [id] and [type] are required; every other
 * field is optional and defaults to null when absent.
 */
@Serializable
data class RemoteCommand(
    val id: String,
    val type: String,
    val imdbId: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val ident: String? = null,
    val positionSeconds: Double? = null,
    val deltaSeconds: Double? = null,
    val language: String? = null,
    val value: String? = null,
    val screen: String? = null,
    val slug: String? = null,
    val key: String? = null,
    val personId: String? = null,
    val query: String? = null,
    val remoteKey: String? = null,
    val count: Int? = null,
    val text: String? = null,
    val userId: String? = null,
    val issuedAt: String? = null,
)
