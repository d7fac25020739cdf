package cz.quavimex.mobile.player

import androidx.media3.common.PlaybackException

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
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
        -> PlaybackVerdict.LinkExpired
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        -> PlaybackVerdict.Unsupported(message ?: "tenhle kodek telefon neumí")
        // Parsing failures get a fixed text; message is not used here.
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        -> PlaybackVerdict.Unsupported("soubor je poškozený nebo neúplný")
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ->
            PlaybackVerdict.Unsupported("tenhle kontejner Android neotevře")
        else -> PlaybackVerdict.LinkExpired
    }
}
