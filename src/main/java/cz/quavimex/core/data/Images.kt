package cz.quavimex.core.data

/**
 * Resolves image path values into displayable image URLs:
 * - anything starting with `/seed/` resolves to null;
 * - already-fully-qualified `https://` URLs pass through untouched;
 * - plain `http://` Wikimedia URLs are upgraded to `https://`;
 * - other paths starting with `/` are resolved against the TMDB image base at the given size.
 */
object Images {
    private const val BASE = "https://image.tmdb.org/t/p"
    /**
     * Host match is case-insensitive; only commons and upload hosts qualify.
     */
    private val WIKIMEDIA_HTTP = Regex("^http://(commons|upload)\\.wikimedia\\.org/.*", RegexOption.IGNORE_CASE)

    private fun url(
        path: String?,
        size: String,
    ): String? {
        // The /seed/ check must stay before the "/" branch below, otherwise seed paths would
        // resolve to TMDB URLs.
        if (path == null || path.startsWith("/seed/")) return null
        if (path.startsWith("https://")) return path
        // Upgrade only the Wikimedia hosts to HTTPS; other plaintext hosts are not resolved.
        if (WIKIMEDIA_HTTP.matches(path)) return "https://" + path.substring("http://".length)
        return if (path.startsWith("/")) "$BASE/$size$path" else null
    }

    fun poster(path: String?): String? = url(path, "w500")

    fun backdrop(path: String?): String? = url(path, "w1280")

    fun still(path: String?): String? = url(path, "w300")

    fun profile(path: String?): String? = url(path, "w300")
}
