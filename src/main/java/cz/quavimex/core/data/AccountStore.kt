package cz.quavimex.core.data

import android.content.Context

/**
 * The paired account of this device: the access token from pairing, kept in private preferences, and
 * the [platform] the device reports itself as.
 */
class AccountStore(context: Context, val platform: String) {
    private val prefs = context.getSharedPreferences("kino-accounts", Context.MODE_PRIVATE)

    /** The access token that authorizes API calls; null until the device is paired. */
    val accessToken: String? get() = prefs.getString(ACCESS, null)

    fun save(tokens: TokenPair) {
        prefs.edit().putString(ACCESS, tokens.accessToken).apply()
    }

    private companion object {
        const val ACCESS = "accessToken"
    }
}
