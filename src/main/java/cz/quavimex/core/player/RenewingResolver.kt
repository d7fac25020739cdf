package cz.quavimex.core.player

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import kotlinx.coroutines.runBlocking

/**
 * Turns a [KinoUri] into the ident's current stream URL; [onRenewed] gets the ident after each
 * renewal. Other addresses pass unchanged.
 */
class RenewingResolver(
    private val provider: StreamLinkProvider,
    private val onRenewed: (String) -> Unit,
) : ResolvingDataSource.Resolver {
    override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
        val ident = KinoUri.identOf(dataSpec.uri) ?: return dataSpec
        // Called on the loading thread, which may block.
        val (link, renewed) = runBlocking { provider.current(ident) }
        if (renewed) onRenewed(ident)
        return dataSpec.withUri(Uri.parse(link.url))
    }
}
