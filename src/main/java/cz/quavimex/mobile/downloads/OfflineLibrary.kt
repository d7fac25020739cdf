package cz.quavimex.mobile.downloads

import kotlinx.serialization.Serializable

/** Vše, co je v mobilu staženo. */
@Serializable
data class OfflineLibrary(
    val version: Int = 1,
    val entries: List<OfflineEntry> = emptyList(),
)
