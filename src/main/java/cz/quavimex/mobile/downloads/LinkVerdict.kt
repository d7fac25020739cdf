package cz.quavimex.mobile.downloads

/**
 * Co udělat s odkazem ke stažení, který selhal.
 */
enum class LinkVerdict {
    /** Obstarat nový odkaz. */
    RENEW,

    /** Zkusit to znovu. */
    RETRY,

    /** Vzdát to. */
    FAIL,
}
