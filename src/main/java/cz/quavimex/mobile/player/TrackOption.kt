/*
 * One audio or text track, with an id of the form "group:track" that selectTrack accepts.
 */
package cz.quavimex.mobile.player

data class TrackOption(
    val id: String,
    val kind: String,
    val label: String,
    val active: Boolean,
    val supported: Boolean = true,
)
