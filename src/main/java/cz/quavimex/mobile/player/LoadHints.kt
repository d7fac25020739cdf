package cz.quavimex.mobile.player

/**
 * Optional hints for loading a stream: its ident, a session id and when the link expires.
 */
data class LoadHints(
    val ident: String? = null,
    val sessionId: String? = null,
    val expiresAt: String? = null,
)
