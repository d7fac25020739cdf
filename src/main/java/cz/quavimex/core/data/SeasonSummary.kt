/*
 * Serializable summary of one season; only its number and episode count are required.
 */
package cz.quavimex.core.data

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be missing from decoded input.
 */
@Serializable
data class SeasonSummary(
    val seasonNumber: Int,
    val name: String? = null,
    val episodeCount: Int,
    val airDate: String? = null,
    val posterPath: String? = null,
)
