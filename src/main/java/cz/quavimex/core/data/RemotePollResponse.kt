package cz.quavimex.core.data

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so a response missing them decodes with no commands.
 */
@Serializable
data class RemotePollResponse(
    val commands: List<RemoteCommand> = emptyList(),
    val serverTime: String? = null
)
