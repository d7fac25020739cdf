/*
 * Wraps a single imdbId in a class that kotlinx.serialization can encode.
 */
package cz.quavimex.core.data

import kotlinx.serialization.Serializable

@Serializable
data class ImportTitleRequest(val imdbId: String)
