package cz.quavimex.core.data

import kotlinx.serialization.Serializable

/**
 * Snapshot of a remote user's current playback.
 */
@Serializable
data class RemotePlaybackState(
    val imdbId: String,
    val title: String,
    val season: Int? = null,
    val episode: Int? = null,
    val episodeName: String? = null,
    val ident: String? = null,
    val filename: String? = null,
    val positionSeconds: Double,
    val durationSeconds: Double,
    val state: String,
    val audioLanguage: String? = null,
    val subtitleLanguage: String? = null,
)
