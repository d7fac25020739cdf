package cz.quavimex.mobile.downloads

/**
 * Jak skončil jeden pokus o stažení.
 */
sealed interface DownloadOutcome {
    /**
     * Every outcome carries the bytes reached, so a failed or aborted attempt still reports how
     * far it got.
     */
    val bytes: Long

    /** Stažení doběhlo. */
    data class Done(override val bytes: Long) : DownloadOutcome

    /** Stažení selhalo s chybovou zprávou. */
    data class Failed(override val bytes: Long, val message: String) : DownloadOutcome

    /** Stažení bylo přerušeno. */
    data class Aborted(override val bytes: Long) : DownloadOutcome

    /** Stažení skončilo se stavovým kódem a případnou zprávou. */
    data class Status(
        override val bytes: Long,
        val status: Int,
        val message: String?,
    ) : DownloadOutcome
}
