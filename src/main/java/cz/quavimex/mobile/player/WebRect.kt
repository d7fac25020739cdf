package cz.quavimex.mobile.player

/** Pozice <video> stránky v CSS pixelech. */
data class WebRect(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    val fixed: Boolean,
    /** Poměr CSS pixelů stránky k obrazovým pixelům; null, když ho stránka neposlala. */
    val dpr: Double? = null,
)
