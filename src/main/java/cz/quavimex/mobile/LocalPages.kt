package cz.quavimex.mobile

/** Obecné cesty lokální aplikace pro pairing, stažené epizody a diagnostické stránky. */
object LocalPages {
    /** Android WebView assets doména. */
    const val ORIGIN = "https://appassets.androidplatform.net"

    /** Pairing stránka. */
    const val PAIRING = "$ORIGIN/assets/web/pairing.html"

    /** Stránka se staženými epizodami. */
    const val DOWNLOADS = "$ORIGIN/assets/web/downloads.html"

    /** Origin pro lokální obsah stažených epizod. */
    const val DOWNLOADS_BASE = "$ORIGIN/downloads/"

    /** Cesta [DOWNLOADS_BASE]. */
    const val DOWNLOADS_PATH = "/downloads/"

    /** Stránka zobrazená při výpadku spojení. */
    const val OFFLINE = "$ORIGIN/assets/web/offline.html"
}
