/*
 * Playback state in seconds that NativeVideoPlayer reports through onState.
 */
package cz.quavimex.mobile.player

data class PlayerStateSnapshot(
    val positionSeconds: Double,
    val durationSeconds: Double,
    val paused: Boolean,
    val buffering: Boolean,
    val ended: Boolean,
    val bufferedSeconds: Double,
)
