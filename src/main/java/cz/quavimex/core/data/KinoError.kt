package cz.quavimex.core.data

/**
 * The closed set of failure modes a feature has to handle, each an explicit type.
 */
sealed class KinoError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The device is not paired. */
    class Unauthorized(
        message: String = "Zařízení není spárované",
    ) : KinoError(message)

    /** Rate limited; [retryAfterSeconds] may be null. */
    class RateLimited(
        message: String,
        val retryAfterSeconds: Int?,
    ) : KinoError(message)

    /** A quota was exceeded; [retryAfterSeconds] may be null. */
    class QuotaExceeded(
        message: String,
        val retryAfterSeconds: Int?,
    ) : KinoError(message)

    /** An upstream failure; [retryAfterSeconds] may be null. */
    class Upstream(
        message: String,
        val retryAfterSeconds: Int?,
    ) : KinoError(message)

    /** No usable variant was found. */
    class NoSources(
        message: String = "Nenašla se žádná použitelná varianta",
    ) : KinoError(message)

    /**
     * Carries only a message, with no retry hint.
     */
    class NotFound(
        message: String,
    ) : KinoError(message)

    /**
     * The cause argument has no default, so callers must pass the underlying failure or an
     * explicit null.
     */
    class Network(
        message: String,
        cause: Throwable?,
    ) : KinoError(message, cause)

    /**
     * Catch-all for anything outside the other cases; the cause defaults to null.
     */
    class Unexpected(
        message: String,
        cause: Throwable? = null,
    ) : KinoError(message, cause)

    /** The user has not confirmed the code yet. */
    class AuthorizationPending(
        val intervalSeconds: Int,
    ) : KinoError("Uživatel ještě kód nepotvrdil")
}
