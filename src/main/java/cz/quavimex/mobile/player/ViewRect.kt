package cz.quavimex.mobile.player

/** An on-screen rectangle for the native video view, in physical pixels. */
data class ViewRect(val left: Int, val top: Int, val width: Int, val height: Int) {
    /**
     * A zero or negative size counts as not visible, like HIDDEN_RECT.
     */
    val visible: Boolean get() = width > 0 && height > 0
}
