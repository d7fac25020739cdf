package cz.quavimex.mobile.downloads

/**
 * Co má služba stáhnout a kam.
 */
data class DownloadRequest(
    val imdbId: String,
    val season: Int = 0,
    val episode: Int = 0,
    val ident: String,
    val filename: String,
    val title: String,
    val episodeName: String? = null,
    val type: String? = null,
    val year: Int? = null,
)
