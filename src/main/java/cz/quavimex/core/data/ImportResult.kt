/*
 * Holds an imdbId with a created flag, which kotlinx.serialization can encode and decode.
 */
package cz.quavimex.core.data

import kotlinx.serialization.Serializable

@Serializable
data class ImportResult(
    val imdbId: String,
    val created: Boolean,
)
