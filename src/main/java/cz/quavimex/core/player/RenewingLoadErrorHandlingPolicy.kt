package cz.quavimex.core.player

import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * A load refused with 401/403/404/410 marks the ident's link as expired and is retried, so the
 * retried load renews the link; other errors are handled as by default.
 */
class RenewingLoadErrorHandlingPolicy(
    private val provider: StreamLinkProvider,
) : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val status = (loadErrorInfo.exception as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        val ident = KinoUri.identOf(loadErrorInfo.loadEventInfo.dataSpec.uri)
        if (ident != null && status in LINK_REFUSED) {
            provider.markExpired(ident)
            return RENEW_DELAY_MS
        }
        return super.getRetryDelayMsFor(loadErrorInfo)
    }

    private companion object {
        val LINK_REFUSED = setOf(401, 403, 404, 410)
        const val RENEW_DELAY_MS = 500L
    }
}
