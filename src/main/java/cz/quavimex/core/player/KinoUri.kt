package cz.quavimex.core.player

import android.net.Uri

/**
 * Media item addresses that name a stream by its ident (`kino://stream/<ident>`); the real
 * stream URL is resolved only when the data is loaded, so it can be renewed.
 */
object KinoUri {
    private const val SCHEME = "kino"
    private const val HOST = "stream"

    fun forIdent(ident: String): Uri = Uri.Builder().scheme(SCHEME).authority(HOST).appendPath(ident).build()

    /** The ident of a [forIdent] address; null for any other address. */
    fun identOf(uri: Uri): String? =
        if (uri.scheme == SCHEME && uri.authority == HOST) uri.lastPathSegment else null
}
