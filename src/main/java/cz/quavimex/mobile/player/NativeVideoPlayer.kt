package cz.quavimex.mobile.player

// --- file-extension → MIME type -----------------------------------------------

/**
 * The MIME type guessed from the file extension of [url], ignoring its query string.
 *
 * Unknown or missing extensions are treated as Matroska.
 */
internal fun mimeTypeFor(url: String): String {
    // The query is cut first so a dot inside a parameter never counts as the extension.
    val path = url.substringBefore('?')
    // A file name without a dot gives an empty extension, which falls to Matroska.
    val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    return when (ext) {
        "mp4", "m4v" -> "video/mp4"
        "avi" -> "video/x-msvideo"
        "mov" -> "video/mp4"
        "ts", "m2ts" -> "video/mp2t"
        "mpg", "mpeg" -> "video/mp2p"
        else -> "application/x-matroska"
    }
}
