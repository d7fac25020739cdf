/*
 * Serializable holder for a single refresh token string, encoded by kotlinx.serialization.
 */
package cz.quavimex.core.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
