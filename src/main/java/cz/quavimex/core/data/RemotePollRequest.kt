package cz.quavimex.core.data

import kotlinx.serialization.Serializable

/**
 * Results default to empty, so a poll can report state alone.
 */
@Serializable
data class RemotePollRequest(
    val state: RemoteState,
    val results: List<RemoteCommandResult> = emptyList(),
    // How long the server may hold the request open waiting for a command.
    val waitMs: Int = 20_000
)
