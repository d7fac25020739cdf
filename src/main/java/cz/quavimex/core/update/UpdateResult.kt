package cz.quavimex.core.update

/** How an update attempt ended. */
sealed interface UpdateResult {
    /** The APK was handed to the system installer. */
    data object Handed : UpdateResult

    /** Download or hand-over failed; [message] is shown to the user. */
    data class Failed(val message: String) : UpdateResult
}
