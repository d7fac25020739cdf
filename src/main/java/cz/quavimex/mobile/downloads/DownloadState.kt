package cz.quavimex.mobile.downloads

/** Co se s titulem teď děje. [wire] je podoba stavu v přenášených datech. */
enum class DownloadState {
    QUEUED, DOWNLOADING, PAUSED, READY, ERROR;

    /**
     * DOWNLOADING gives "downloading"; renaming a constant changes the transmitted data.
     */
    val wire: String get() = name.lowercase()
}
