package cz.quavimex.mobile.player

import cz.quavimex.core.data.StreamLink
import cz.quavimex.core.data.StreamLinkSource

/**
 * A [StreamLinkSource] that always asks [delegate] with the session id held in
 * [sessionId], read at call time so it can change while the player runs.
 */
internal class SessionLinks(
    private val delegate: StreamLinkSource,
) : StreamLinkSource {
    /**
     * Volatile so a value set on one thread is seen by the next streamLink call on another.
     */
    @Volatile
    var sessionId: String? = null

    /**
     * The sessionId argument is never passed on; only the field is.
     */
    override suspend fun streamLink(
        ident: String,
        sessionId: String?,
        renewal: Boolean,
    ): StreamLink? =
        delegate.streamLink(ident, this.sessionId, renewal)
}
