package cz.quavimex.core.data

import kotlinx.serialization.Serializable

/**
 * Snapshot of the device's current screen and playback state.
 */
@Serializable
data class RemoteState(
    /** Identifier of the active screen. */
    val screen: String,
    /** Label of the active screen, if any. */
    val screenLabel: String? = null,
    val playback: RemotePlaybackState? = null,
    /** Device's installed build name. */
    val appVersion: String? = null,
    /** Number of accounts configured on the device. */
    val accountCount: Int? = null,
)
