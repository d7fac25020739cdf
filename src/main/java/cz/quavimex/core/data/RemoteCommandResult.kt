/*
 * Serializable result for one command id: a success flag and an optional message, which defaults
 * to null.
 */
package cz.quavimex.core.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCommandResult(
    val commandId: String,
    val ok: Boolean,
    val message: String? = null,
)
