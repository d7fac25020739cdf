package cz.quavimex.mobile.player

val HIDDEN_RECT = ViewRect(0, 0, 0, 0)

/**
 * Converts the page's reported player rect into the on-screen rect for the native video view.
 *
 * A rect with no size hides the view. Unless the element is `fixed`, the page scroll is subtracted.
 *
 * With a positive `videoRatio` the box is letterboxed to that ratio, centred in the box the page reserved.
 */
fun placeVideo(
    rect: WebRect,
    density: Float,
    scrollX: Int,
    scrollY: Int,
    videoRatio: Double? = null,
): ViewRect {
    // Checked on the page rect before scaling.
    if (rect.width <= 0 || rect.height <= 0) return HIDDEN_RECT

    // Scale by the page's own device pixel ratio when it reports a positive one,
    // otherwise by the screen density.
    val dpr = rect.dpr?.takeIf { it > 0 } ?: density.toDouble()
    val left = Math.round(rect.x * dpr).toInt() - if (rect.fixed) 0 else scrollX
    var top = Math.round(rect.y * dpr).toInt() - if (rect.fixed) 0 else scrollY
    var width = Math.round(rect.width * dpr).toInt()
    var height = Math.round(rect.height * dpr).toInt()

    // Rounding can shrink a tiny rect to 0 px, which would break the ratio maths. Example: box
    // 400×300, ratio 16/9 → height round(400/1.78)=225, top += (300-225)/2 = 37.
    if (videoRatio != null && videoRatio > 0 && width > 0 && height > 0) {
        val boxRatio = width.toDouble() / height
        if (boxRatio > videoRatio) {
            // Too wide — narrow the box to the video's ratio.
            val fitted = Math.round(height * videoRatio).toInt()
            // Full height is kept; integer halving drops an odd spare pixel.
            return ViewRect(left + (width - fitted) / 2, top, fitted, height)
        }
        if (boxRatio < videoRatio) {
            val fitted = Math.round(width / videoRatio).toInt()
            top += (height - fitted) / 2
            height = fitted
        }
    }
    return ViewRect(left, top, width, height)
}
