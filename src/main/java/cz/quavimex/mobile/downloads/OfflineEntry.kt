/*
 * Serializable record of one offline download, holding its identity, download state and byte
 * progress, playback resume position, media links and timestamps; every field except imdbId has a
 * default, so partial data can still be constructed or decoded.
 */
package cz.quavimex.mobile.downloads

import kotlinx.serialization.Serializable

/** Entry kalkulovaného klíče (imdbId + sezóna + epizoda). */
@Serializable
data class OfflineEntry(
    val imdbId: String,
    val season: Int = 0,
    val episode: Int = 0,
    val ident: String = "",
    val filename: String = "",
    val title: String = "",
    val episodeName: String? = null,
    val type: String = "movie",
    val year: Int? = null,
    val state: DownloadState = DownloadState.QUEUED,
    val bytesDone: Long = 0,
    val bytesTotal: Long = 0,
    val error: String? = null,
    // playback resume
    val positionSeconds: Double = 0.0,
    val durationSeconds: Double = 0.0,
    val positionUpdatedAt: String = EPOCH,
    val positionSynced: Boolean = true,
    val video: String? = null,
    val poster: String? = null,
    val detail: String? = null,
    val addedAt: String = EPOCH,
    val updatedAt: String = EPOCH,
) {
    /**
     * Recomputed on each read from imdbId, season and episode. It has no backing field and is not
     * a constructor property, so it is excluded from serialization, equals and copy.
     */
    val key: String get() = entryKey(imdbId, season, episode)

}
