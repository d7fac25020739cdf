package cz.quavimex.core.data

import kotlinx.serialization.Serializable

/**
 * Tokens issued once the user approves the pairing code. [expiresIn] is the access token's
 * lifetime in seconds; property names are the serialized keys.
 */
@Serializable
data class TokenPair(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
)
