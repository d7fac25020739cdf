package cz.quavimex.mobile.player

/**
 * The outcome of classifying a native playback failure.
 */
internal sealed interface PlaybackVerdict {
    /** The link itself is the problem: expired, unreachable or refused by the server. */
    data object LinkExpired : PlaybackVerdict

    /** The link works, but this phone cannot play the file. */
    data class Unsupported(val detail: String) : PlaybackVerdict
}
