package cz.quavimex.core.data

interface RemotePollApi {
    /** Sends [request] and returns the remote poll response. */
    @Throws(KinoError.Network::class, KinoError.Unauthorized::class, KinoError.Unexpected::class)
    suspend fun remotePoll(request: RemotePollRequest): RemotePollResponse
}
