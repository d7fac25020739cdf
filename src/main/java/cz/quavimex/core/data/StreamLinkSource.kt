package cz.quavimex.core.data

/** Issues stream links; [renewal] asks for a fresh link in place of one that stopped working. */
interface StreamLinkSource {
    suspend fun streamLink(ident: String, sessionId: String?, renewal: Boolean): StreamLink?
}
