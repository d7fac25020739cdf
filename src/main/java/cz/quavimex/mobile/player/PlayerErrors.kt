package cz.quavimex.mobile.player

/**
 * Classifies a native-player error.
 *
 * An HTTP status, when known, decides: statuses pointing at the link, rate limiting
 * and server errors count as [PlaybackVerdict.LinkExpired], other statuses as
 * [PlaybackVerdict.Unsupported]. Otherwise codec and container failures are
 * [PlaybackVerdict.Unsupported] and everything else defaults to
 * [PlaybackVerdict.LinkExpired].
 */
internal fun classifyPlaybackError(
    errorCode: Int,
    httpStatus: Int?,
    message: String?,
): PlaybackVerdict {
    // A known HTTP status decides alone; errorCode is then not consulted at all.
    if (httpStatus != null) {
        return when (httpStatus) {
            401,
            403,
            404,
            410,
                -> PlaybackVerdict.LinkExpired
            // Rate limiting counts as a link problem, not as an unplayable file.
            429 -> PlaybackVerdict.LinkExpired
            else -> {
                // Server errors count as a link problem; other statuses as unplayable.
                if (httpStatus >= 500) PlaybackVerdict.LinkExpired
                else PlaybackVerdict.Unsupported(message ?: "Server odpověděl $httpStatus")
            }
        }
    }

    // Media3 PlaybackException error codes: 2xxx I/O, 3xxx parsing, 4xxx decoding.
    return when (errorCode) {
        // Any code not listed below falls to LinkExpired, so unknown failures blame the link
        // rather than the phone.
        2000,
        2001,
        2002,
        2004,
        2008,
        -> PlaybackVerdict.LinkExpired
        4001,
        4002,
        4003,
        4004,
        4005,
        -> PlaybackVerdict.Unsupported(message ?: "tenhle kodek telefon neumí")
        // Parsing failures get a fixed text; message is not used here.
        3001,
        3002,
        -> PlaybackVerdict.Unsupported("soubor je poškozený nebo neúplný")
        3003 ->
            PlaybackVerdict.Unsupported("tenhle kontejner Android neotevře")
        else -> PlaybackVerdict.LinkExpired
    }
}
