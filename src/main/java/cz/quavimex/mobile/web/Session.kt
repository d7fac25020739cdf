package cz.quavimex.mobile.web

import cz.quavimex.core.data.TokenPair

/** Názvy cookie webové relace. */
const val ACCESS_COOKIE = "kino_web_at"
const val REFRESH_COOKIE = "kino_web_rt"

/** 60 dní. Access token dostává `Max-Age` z `expiresIn`. */
private const val REFRESH_MAX_AGE_SECONDS = 60L * 60 * 24 * 60

/**
 * HttpOnly s `SameSite=Lax` a za `https://` i `Secure`.
 */
fun sessionCookies(webUrl: String, tokens: TokenPair): List<String> {
    // Secure is set only for https, since browsers won't send Secure cookies back over plain http.
    val secure = webUrl.startsWith("https://")
    return listOf(
        sessionCookie(secure, ACCESS_COOKIE, tokens.accessToken, tokens.expiresIn),
        sessionCookie(secure, REFRESH_COOKIE, tokens.refreshToken, REFRESH_MAX_AGE_SECONDS),
    )
}

private fun sessionCookie(secure: Boolean, name: String, value: String, maxAge: Long): String {
    val sb = StringBuilder()
    sb.append("$name=$value; Path=/; Max-Age=$maxAge; HttpOnly; SameSite=Lax")
    if (secure) sb.append("; Secure")
    return sb.toString()
}

/** Cookie s `Max-Age=0`, které obě relační cookie v prohlížeči smažou. */
fun expiredCookies(webUrl: String): List<String> {
    val secure = webUrl.startsWith("https://")
    return listOf(ACCESS_COOKIE, REFRESH_COOKIE).map { name ->
        val sb = StringBuilder()
        // The same name and Path as the set cookies, so Max-Age=0 deletes exactly those entries.
        sb.append("$name=; Path=/; Max-Age=0; HttpOnly; SameSite=Lax")
        if (secure) sb.append("; Secure")
        sb.toString()
    }
}

/**
 * Zjistí, zda hlavička Cookie obsahuje neprázdnou refresh cookie `kino_web_rt`.
 */
fun hasSessionCookie(raw: String?): Boolean {
    if (raw == null) return false
    return raw.split(';').any {
        val part = it.trim()
        // The length check rejects an empty value: "kino_web_rt=" gives false, "kino_web_rt=x"
        // gives true.
        part.startsWith("$REFRESH_COOKIE=") && part.length > REFRESH_COOKIE.length + 1
    }
}
