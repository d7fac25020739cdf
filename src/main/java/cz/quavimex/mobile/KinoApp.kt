/*
 * Builds the application-wide object graph once in onCreate, handing each new object the values
 * created before it: build-config URLs, account store, API client, web session, download HTTP
 * layer and download manager. Activities read these through lateinit properties, which only hold
 * values after onCreate has run. The shared scope pairs a SupervisorJob with the main dispatcher,
 * so one failing child coroutine does not cancel the others.
 */
package cz.quavimex.mobile

import android.app.Application
import cz.quavimex.core.data.AccountStore
import cz.quavimex.core.data.KinoApi
import cz.quavimex.mobile.downloads.DownloadHttp
import cz.quavimex.mobile.downloads.DownloadManager
import cz.quavimex.mobile.downloads.DownloadService
import cz.quavimex.mobile.downloads.OkHttpDownloadHttp
import cz.quavimex.mobile.web.WebSession
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Aplikační graf — instance sdílené mezi Activity.
 */
class KinoApp : Application() {
    lateinit var urls: KinoUrls
        private set
    lateinit var accounts: AccountStore
        private set
    lateinit var api: KinoApi
        private set
    lateinit var session: WebSession
        private set
    lateinit var downloadHttp: DownloadHttp
        private set
    lateinit var downloads: DownloadManager

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** User-Agent posílaný při stahování. */
    val userAgent: String by lazy { "KinoAndroid/0.1.68" }

    override fun onCreate() {
        super.onCreate()
        urls = KinoUrls.fromBuildConfig()
        accounts = AccountStore(this, "android")
        api =
            KinoApi(
                baseUrl = urls.api,
                accounts = accounts,
            )
        session = WebSession(webUrl = urls.web)
        // The same userAgent suffix is given to the download layer here and appended to the
        // WebView user agent by MainActivity.
        downloadHttp = OkHttpDownloadHttp(webUrl = urls.web, userAgent = userAgent)
        downloads =
            DownloadManager(
                root = offlineRoot(),
                http = downloadHttp,
                scope = scope,
            )
        // Stav stahování se promítá do služby na pozadí.
        downloads.onBusy = { busy, status -> DownloadService.update(this, busy, status) }
        // The load is not awaited. With Main.immediate, the coroutine runs inline on the main
        // thread only until its first suspension point, so onCreate does not block on the rest of
        // the load.
        scope.launch { downloads.load() }
    }

    /** Root stažených epizod — `offline/` v externím úložišti aplikace, jinak v interním. */
    private fun offlineRoot(): File =
        File(getExternalFilesDir(null) ?: filesDir, "offline")

    /** Adresář stažených epizod. */
    val offlineDir: File get() = offlineRoot()
}
