package cz.quavimex.core.data

import kotlinx.serialization.Serializable

/**
 * The server's answer to a pairing start: [userCode] is shown to the user, [deviceCode] is polled
 * for tokens. [expiresIn] and [interval] are in seconds.
 */
@Serializable
data class PairingStart(
    val deviceCode: String,
    val userCode: String,
    val verificationUriComplete: String,
    val expiresIn: Int,
    val interval: Int,
)
