/*
 * Decides whether a failed request is retried and how long to wait before each attempt, from one
 * to fifteen seconds.
 */
package cz.quavimex.mobile.web

private val BACKOFF_SECONDS: IntArray = intArrayOf(1, 2, 3, 5, 8, 12, 15)

fun shouldRetry(status: Int?): Boolean = status == null || status >= 500

/**
 * The attempt is clamped to the table, so attempt 0 gives 1000 ms and attempt 20 stays at 15000
 * ms.
 */
fun retryDelayMs(attempt: Int): Long = BACKOFF_SECONDS[attempt.coerceIn(0, BACKOFF_SECONDS.lastIndex)] * 1_000L
