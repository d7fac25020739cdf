package cz.quavimex.mobile

/**
 * Adresy pro aplikaci (Kino ekosystém).
 *
 *  - [web]: webová adresa Kino.
 *  - [api]: Kino tracker API.
 *
 * Obě se berou z `BuildConfig`.
 */
data class KinoUrls(
    val web: String,
    val api: String,
) {
    companion object {
        fun fromBuildConfig(): KinoUrls =
            KinoUrls(
                web = BuildConfig.KINO_URL.trimEnd(*charArrayOf()),
                api = BuildConfig.KINO_API.trimEnd(*charArrayOf()),
            )
    }
}
