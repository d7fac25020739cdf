/*
 * Hosts the web UI in a transparent WebView laid over a native Media3 video frame, and connects
 * pages to native features through the bridge exposed as window.KinoNative. onCreate builds the
 * views, configures the WebView and its navigation client, and registers the bridge handlers. It
 * then creates the pairing controller, connection watchdog, updater and back handling, and finally
 * opens either the web UI or the pairing page. Page requests arrive as named bridge handlers,
 * which post view and player work to the UI thread. Native events go back to the page through
 * bridge.emit as a topic with a JSON payload. Each page start resets the player, the video
 * rectangle and fullscreen. A failed main document switches to the local offline page until the
 * watchdog calls back.
 */
package cz.quavimex.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.window.OnBackInvokedDispatcher
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updateLayoutParams
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import cz.quavimex.mobile.downloads.DownloadRequest
import cz.quavimex.mobile.player.LoadHints
import cz.quavimex.mobile.player.NativeVideoPlayer
import cz.quavimex.mobile.player.PlaybackPreferencesSnapshot
import cz.quavimex.mobile.player.WebRect
import cz.quavimex.mobile.player.WebStreamLinks
import cz.quavimex.mobile.player.placeVideo
import cz.quavimex.mobile.update.MobileUpdater
import cz.quavimex.mobile.web.BackVerdict
import cz.quavimex.mobile.web.ConnectionWatchdog
import cz.quavimex.mobile.web.NavigationVerdict
import cz.quavimex.mobile.web.PairingController
import cz.quavimex.mobile.web.WebBridge
import cz.quavimex.mobile.web.backVerdict
import cz.quavimex.mobile.web.isOwnUrl
import cz.quavimex.mobile.web.originOf
import cz.quavimex.mobile.web.shouldRetry
import cz.quavimex.mobile.web.verdictFor
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

/**
 * Hostitel webového UI.
 *
 * Rozhraní tvoří webové stránky ve WebView. Nativně běží jen:
 *
 * 1. přehrávač videa (Media3) pod průhledným WebView,
 * 2. most ke stránce vystavený jako `window.KinoNative` (přehrávač, párování, stahování),
 * 3. samoaktualizace a hlídání spojení.
 */
class MainActivity : Activity() {
    private lateinit var app: KinoApp
    private lateinit var webView: WebView
    private lateinit var videoFrame: AspectRatioFrameLayout
    private lateinit var surface: SurfaceView
    private lateinit var subtitles: SubtitleView
    private lateinit var watchdog: ConnectionWatchdog
    private lateinit var pairing: PairingController
    private lateinit var assetLoader: WebViewAssetLoader
    /**
     * A single client, handed to the player that ensurePlayer creates.
     */
    private val httpClient = OkHttpClient()
    /**
     * Created on first need by ensurePlayer and kept until onDestroy. While it is null, handlers
     * that call player?. do nothing.
     */
    private var player: NativeVideoPlayer? = null

    /** Jestli se most vkládá skriptem při startu dokumentu, nebo až v onPageStarted. */
    private var documentStartSupported = false

    /** Most ke stránce (`window.KinoNative`). Jeho aktuální origin nastavuje navigační klient, ne stránka. */
    private lateinit var bridge: WebBridge

    /** Poslední stránka, která kdy načetla normálně. Cíl při návratu ze serverového výpadku. */
    private var lastGoodUrl: String? = null

    /** Něco na stránce právě hraje celoobrazovkově. Rozhoduje o tlačítku zpět i o orientaci. */
    private var immersive = false

    /**
     * Kam přehrávač umístit, spočítané renderem. Když je `null`, video se neukazuje.
     *
     * Souřadnice jsou v CSS pixelech; převod na fyzické pixely a posun stránky se počítá
     * až v [applyVideoRect].
     */
    private var videoRect: WebRect? = null

    /** Poslední známý poměr stran videa. */
    private var videoAspect: Double? = null

    private var updater: MobileUpdater? = null

    /**
     * Read from assets on first use. A missing or unreadable asset yields null, and then the
     * script is neither registered at document start nor injected in onPageStarted.
     */
    private val bridgeShim: String? by lazy {
        runCatching { assets.open(BRIDGE_ASSET).bufferedReader().use { it.readText() } }.getOrNull()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as KinoApp

        // The video frame is added to the root before the WebView, so the WebView draws on top of
        // it, and its transparent background lets the video show through.
        surface = SurfaceView(this)
        subtitles = SubtitleView(this)
        videoFrame = AspectRatioFrameLayout(this).apply {
            // RESIZE_MODE_FIT: video se do rámečku vejde celé.
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            // Stays hidden until applyVideoRect has a rectangle and a player exists.
            visibility = View.GONE
            addView(surface, MATCH_PARENT, MATCH_PARENT)
            addView(subtitles, MATCH_PARENT, MATCH_PARENT)
        }
        // Every scroll re-places the frame, because applyVideoRect passes the current scroll
        // offsets to placeVideo.
        webView = object : WebView(this) {
            // Nativní video se při posunu stránky přemisťuje s ní.
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                super.onScrollChanged(l, t, oldl, oldt)
                applyVideoRect()
            }
        }

        val root = FrameLayout(this).apply {
            setBackgroundColor(PAGE_BACKGROUND)
            // Starts at zero size; applyVideoRect later sets its width, height and margins.
            addView(videoFrame, FrameLayout.LayoutParams(0, 0))
            addView(webView, MATCH_PARENT, MATCH_PARENT)
        }
        setContentView(root)

        // Both path handlers sit on the asset-loader domain. If constructing the downloads handler
        // throws for the offline directory, only a warning is logged and nothing under /downloads/
        // can be served.
        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .apply {
                // Stažené soubory i jejich plakáty leží v soukromém adresáři aplikace
                // a stránkám se servírují pod /downloads/.
                runCatching { WebViewAssetLoader.InternalStoragePathHandler(this@MainActivity, app.offlineDir) }
                    .onSuccess { addPathHandler(LocalPages.DOWNLOADS_PATH, it) }
                    .onFailure {
                        Log.w(TAG, "plakáty stažených se nedají servírovat z ${app.offlineDir}", it)
                    }
            }
            .build()

        configureWebView()

        // Most dostává origin z nakonfigurované adresy webu, ne z `webView.url`.
        bridge = WebBridge(app.scope, originOf(app.urls.web)) { script ->
            runOnUiThread { webView.evaluateJavascript(script, null) }
        }
        // Handlers are registered before the bridge is exposed. Those that use pairing or watchdog
        // read these fields only when called, and no page loads until the last line of onCreate.
        registerHandlers()
        // bridge.currentOrigin is kept up to date by onPageStarted and onPageFinished.
        webView.addJavascriptInterface(bridge, "KinoNative")
        // Registers the shim at document start when the WebView supports it; otherwise
        // documentStartSupported stays false and onPageStarted injects it instead.
        injectBridgeShim()

        // Each pairing state change reaches the page as a pairing:status event, and a successful
        // pairing opens the web UI.
        pairing = PairingController(
            api = app.api,
            session = app.session,
            scope = app.scope,
            deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
            onStatus = { state, userCode, message ->
                bridge.emit(
                    "pairing:status",
                    buildJsonObject {
                        put("state", state)
                        put("userCode", userCode)
                        put("message", message)
                    },
                )
            },
            onPaired = { openWeb() },
        )

        // Retry progress goes to the page as connection:status (detail, attempt, seconds until the
        // next attempt), and onBack runs returnFromOutage.
        watchdog = ConnectionWatchdog(
            webUrl = app.urls.web,
            scope = app.scope,
            onStatus = { detail, attempt, nextIn ->
                bridge.emit(
                    "connection:status",
                    buildJsonObject {
                        put("detail", detail)
                        put("attempt", attempt)
                        put("nextAttemptSeconds", nextIn)
                    },
                )
            },
            onBack = { returnFromOutage() },
        )
        // Změny fronty stahování se hlásí stránce přes most.
        app.downloads.onChange = { queue -> bridge.emit("downloads:changed", JsonArray(queue)) }

        // Update checks are scheduled each time the activity is created.
        updater = MobileUpdater(this, app.api, 68, app.scope).also {
            it.scheduleChecks(this)
        }
        // From Android 13 the back gesture arrives through this callback; older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { handleBack() }
        }

        // A signed-in session goes straight to the web UI; otherwise the pairing page loads and
        // pairing starts.
        if (app.session.isSignedIn()) openWeb() else openPairing()
    }

    private fun configureWebView() {
        // Transparent so the native frame underneath stays visible wherever the page draws nothing
        // opaque.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Video začne samo od sebe: uživatel si ho pustil právě klepnutím.
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = false
            // Aplikace se v user agentu přihlásí vlastním doplňkem.
            userAgentString = "$userAgentString ${app.userAgent}"
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, false)
        }
        WebView.setWebContentsDebuggingEnabled(false)

        webView.webChromeClient = object : WebChromeClient() {}
        webView.webViewClient = object : WebViewClient() {
            // Every request is offered to the asset loader first. It returns null for URLs outside
            // its domain and paths, and the WebView then loads them normally.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

            // verdictFor decides from the URL and the configured web address. Allow lets the
            // WebView continue, Pairing replaces the load with the pairing page and calls
            // pairing.start, and OpenExternally hands the URL to another app. Returning true
            // cancels the WebView's own load.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                return when (verdictFor(url, app.urls.web)) {
                    is NavigationVerdict.Allow -> false
                    is NavigationVerdict.Pairing -> { openPairing(); true }
                    is NavigationVerdict.OpenExternally -> { openExternally(url); true }
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Origin mostu se nastavuje už při startu načítání, ne až po dokončení.
                bridge.currentOrigin = originOf(url)
                // Nová stránka: nativní přehrávač zastavit a uklidit jeho stav.
                player?.stop()
                keepScreenOn(false)
                // Souřadnice videa patřily předchozí stránce.
                videoRect = null
                // With videoRect null, this hides the frame.
                applyVideoRect()
                // Also restores the orientation and system bars if the previous page left
                // fullscreen on.
                applyImmersive(false)
                // Bez DOCUMENT_START_SCRIPT se most vkládá ručně při startu stránky.
                if (!documentStartSupported && isOwnUrl(url, app.urls.web)) {
                    bridgeShim?.let { view.evaluateJavascript(it, null) }
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Navigace mohla skončit jinde, než začala.
                bridge.currentOrigin = originOf(url)
                // Only URLs that start with the configured web address are recorded, so local
                // offline, pairing and downloads pages never become the target of openWeb or
                // returnFromOutage.
                if (url.startsWith(app.urls.web)) lastGoodUrl = url
            }

            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Failed subresources are ignored; only a failed main document leads to the
                // offline page.
                if (!req.isForMainFrame) return
                outage(err.description?.toString() ?: "spojení selhalo")
            }

            override fun onReceivedHttpError(
                view: WebView,
                req: WebResourceRequest,
                response: WebResourceResponse,
            ) {
                // shouldRetry chooses which status codes count as an outage; other statuses leave
                // the loaded page as it is.
                if (req.isForMainFrame && shouldRetry(response.statusCode)) {
                    outage("server odpověděl ${response.statusCode}")
                }
            }
        }
    }

    private fun injectBridgeShim() {
        // Without the shim asset nothing is registered, and onPageStarted has nothing to inject
        // either.
        val shim = bridgeShim ?: return
        // Skript se vkládá jen do vlastního originu a do lokálních assetů.
        val ownOrigin = originOf(app.urls.web) ?: app.urls.web
        val origins = setOf(
            ownOrigin,
            "https://${WebViewAssetLoader.DEFAULT_DOMAIN}",
        )
        // The flag is set only after registration succeeds, and it stops onPageStarted from
        // injecting a second copy.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, shim, origins)
            documentStartSupported = true
        }
    }

    /**
     * Goes back to the last good web page if there is one, otherwise to the configured root, and
     * cancels any pairing in progress.
     */
    private fun openWeb() = runOnUiThread {
        webView.loadUrl(lastGoodUrl ?: app.urls.web)
        pairing.cancel()
    }

    private fun openPairing() = runOnUiThread {
        webView.loadUrl(LocalPages.PAIRING)
        pairing.start()
    }

    private fun openDownloads() = runOnUiThread {
        webView.loadUrl(LocalPages.DOWNLOADS)
    }

    /**
     * While a local page is shown, the early return skips both the offline page and
     * watchdog.watch, so no retry cycle starts.
     */
    private fun outage(detail: String) = runOnUiThread {
        // Lokální stránka (offline, párování, stažené) se výpadkem nepřepisuje.
        if (webView.url?.startsWith(LocalPages.ORIGIN) == true) return@runOnUiThread
        webView.loadUrl(LocalPages.OFFLINE)
        watchdog.watch(detail)
    }

    /**
     * Only the page load is posted with runOnUiThread, so this works on whichever thread the
     * watchdog calls back. The download sync runs in the application scope.
     */
    private fun returnFromOutage() {
        watchdog.stop()
        runOnUiThread { webView.loadUrl(lastGoodUrl ?: app.urls.web) }
        // Po výpadku dorovnat stav stahování.
        app.scope.launch { app.downloads.syncProgress() }
    }

    private fun openExternally(url: String) {
        // Only http and https links are handed to other apps. Other schemes are dropped, and a
        // failure to start an activity is swallowed by runCatching.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    /**
     * In fullscreen, back only leaves fullscreen and tells the page with player:exit-fullscreen.
     * Otherwise backVerdict chooses between going back in history and finishing the activity,
     * based on the current URL, canGoBack and the previous history entry.
     */
    private fun handleBack() {
        if (immersive) {
            applyImmersive(false)
            bridge.emit("player:exit-fullscreen", JsonNull)
            return
        }
        when (backVerdict(webView.url.orEmpty(), webView.canGoBack(), previousUrl())) {
            is BackVerdict.GoBack -> webView.goBack()
            is BackVerdict.LeaveApp -> finish()
        }
    }

    /**
     * Returns the URL one entry back in history, or null at the first entry. For example,
     * currentIndex 0 gives index -1, so the result is null.
     */
    private fun previousUrl(): String? {
        val list = webView.copyBackForwardList()
        val index = list.currentIndex - 1
        if (index < 0) return null
        return list.getItemAtIndex(index)?.url
    }

    @Deprecated("Platí jen do Androidu 12; od 13 to řídí OnBackInvokedCallback.")
    override fun onBackPressed() = handleBack()

    /**
     * The download manager belongs to the application and outlives this activity, so its change
     * listener is cleared here. Otherwise it would keep emitting through this activity's bridge.
     */
    override fun onDestroy() {
        player?.release()
        player = null
        watchdog.stop()
        pairing.cancel()
        app.downloads.onChange = null
        webView.destroy()
        super.onDestroy()
    }

    // ---- provozní most --------------------------------------------------------------------

    private fun ensurePlayer(): NativeVideoPlayer {
        // Returns the existing player. Otherwise a new one is built once and stored through also,
        // with every callback turned into a player:* event for the page.
        player?.let { return it }
        // Built on the application's download HTTP layer.
        val links = WebStreamLinks(app.downloadHttp)
        return NativeVideoPlayer(
            context = this,
            frame = videoFrame,
            surface = surface,
            subtitles = subtitles,
            http = httpClient,
            userAgent = app.userAgent,
            onState = { state ->
                bridge.emit(
                    "player:state",
                    buildJsonObject {
                        put("positionSeconds", state.positionSeconds)
                        put("durationSeconds", state.durationSeconds)
                        put("paused", state.paused)
                        put("buffering", state.buffering)
                        put("ended", state.ended)
                        put("bufferedSeconds", state.bufferedSeconds)
                    },
                )
            },
            onLinkExpired = { position -> bridge.emit("player:link-expired", JsonPrimitive(position)) },
            onUnsupported = { detail -> bridge.emit("player:unsupported", JsonPrimitive(detail)) },
            onTracks = { tracks ->
                bridge.emit(
                    "player:tracks",
                    buildJsonArray {
                        for (option in tracks) {
                            add(
                                buildJsonObject {
                                    put("id", option.id)
                                    put("kind", option.kind)
                                    put("label", option.label)
                                    put("active", option.active)
                                    put("supported", option.supported)
                                },
                            )
                        }
                    },
                )
            },
            onAudioUnavailable = { detail ->
                bridge.emit("player:audio-unavailable", JsonPrimitive(detail))
            },
            onAspectRatio = { ratio ->
                videoAspect = ratio.takeIf { it > 0 }
                applyVideoRect()
                bridge.emit("player:aspect-ratio", JsonPrimitive(ratio))
            },
            links = links,
            onRenewed = { ident -> bridge.emit("player:renewed", JsonPrimitive(ident)) },
        ).also { player = it }
    }

    private fun registerHandlers() {
        // The only handler registered through handleSync; it always answers embedded.
        bridge.handleSync("player.mode") { JsonPrimitive("embedded") }

        // Returning null gives the page no result payload. A missing url throws
        // IllegalArgumentException, while the hint fields may each be null.
        bridge.handle("player.load") { message ->
            val url = message.string("url") ?: throw IllegalArgumentException("chybí adresa")
            val hints = LoadHints(
                ident = message.string("ident"),
                sessionId = message.string("sessionId"),
                expiresAt = message.string("expiresAt"),
            )
            // Přehrává se jen z http(s), nebo soubor, který patří mezi stažené.
            val playable =
                url.startsWith("http://") || url.startsWith("https://") ||
                    app.downloads.isLocalVideo(url)
            // require throws IllegalArgumentException for a URL that is neither http(s) nor
            // accepted by isLocalVideo, so nothing is loaded.
            require(playable) { "tenhle soubor nepatří do stažených" }
            runOnUiThread {
                keepScreenOn(true)
                // A missing startSeconds starts at 0.0. The first load also creates the player.
                ensurePlayer().load(url, message.double("startSeconds") ?: 0.0, hints)
            }
            null
        }

        // A missing paused counts as false. With no player yet, the call does nothing.
        bridge.handle("player.setPaused") { message ->
            runOnUiThread { player?.setPaused(message.bool("paused") ?: false) }
            null
        }

        bridge.handle("player.seek") { message ->
            val value = message.double("seconds") ?: 0.0
            // Only the exact mode "relative" makes seconds an offset. For example, seconds -10
            // with mode relative gives seek(-10.0, true), while any other or missing mode gives an
            // absolute position.
            val relative = message.string("mode") == "relative"
            runOnUiThread { player?.seek(value, relative) }
            null
        }

        bridge.handle("player.stop") {
            runOnUiThread {
                keepScreenOn(false)
                // Cleared so the next video's frame is not sized with this video's ratio before
                // the new one reports its own.
                videoAspect = null
                player?.stop()
                applyImmersive(false)
            }
            null
        }

        bridge.handle("player.setRect") { message ->
            // Nulová šířka nebo výška znamená, že video není kde ukázat: obdélník se zruší.
            val width = message.double("width") ?: 0.0
            val height = message.double("height") ?: 0.0
            // A missing, zero or negative width or height clears the rectangle. For example, width
            // 320 with height 0 gives null, and applyVideoRect hides the frame. x and y default to
            // 0, fixed defaults to false, and dpr may stay null.
            videoRect = if (width <= 0 || height <= 0) null else WebRect(
                x = message.double("x") ?: 0.0,
                y = message.double("y") ?: 0.0,
                width = width,
                height = height,
                fixed = message.bool("fixed") ?: false,
                dpr = message.double("dpr"),
            )
            // The rectangle is stored immediately, but it is applied on the UI thread.
            runOnUiThread { applyVideoRect() }
            null
        }

        bridge.handle("player.setFullscreen") { message ->
            val on = message.bool("on") ?: false
            runOnUiThread { applyImmersive(on) }
            null
        }

        bridge.handle("player.setVolume") { message ->
            val volume = message.double("volume") ?: 1.0
            val muted = message.bool("muted") ?: false
            // Muted takes precedence: volume 0.5 with muted true gives setVolume(0.0). A missing
            // volume means 1.0.
            runOnUiThread { player?.setVolume(if (muted) 0.0 else volume) }
            null
        }

        bridge.handle("player.setPreferences") { message ->
            val preferences = PlaybackPreferencesSnapshot(
                audioLanguage = message.string("audioLanguage"),
                subtitleLanguage = message.string("subtitleLanguage"),
            )
            // Uses ensurePlayer, so preferences sent before the first video create the player and
            // are set on it.
            runOnUiThread { ensurePlayer().setPreferences(preferences) }
            null
        }

        bridge.handle("player.tracks") {
            buildJsonArray {
                // Without a player the answer is an empty array.
                for (option in player?.tracks().orEmpty()) {
                    add(
                        buildJsonObject {
                            put("id", option.id)
                            put("kind", option.kind)
                            put("label", option.label)
                            put("active", option.active)
                            put("supported", option.supported)
                        },
                    )
                }
            }
        }

        bridge.handle("player.selectTrack") { message ->
            val kind = message.string("kind") ?: "text"
            val id = message.string("id")
            runOnUiThread { player?.selectTrack(kind, id) }
            null
        }

        bridge.handle("shell.navigate") { message ->
            runOnUiThread {
                // Any direction other than forward goes back. Either way nothing happens when
                // history has no entry in that direction.
                if (message.string("direction") == "forward") {
                    if (webView.canGoForward()) webView.goForward()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                }
            }
            null
        }

        bridge.handle("shell.signOut") {
            // The session is signed out first; openPairing then shows the pairing page and starts
            // pairing again.
            app.session.signOut()
            runOnUiThread { openPairing() }
            null
        }

        bridge.handle("shell.openExternal") { message ->
            message.string("url")?.let { link -> runOnUiThread { openExternally(link) } }
            null
        }

        bridge.handle("pairing.start") {
            // Answers started true right after the call, not after any pairing outcome.
            pairing.start()
            buildJsonObject { put("started", true) }
        }

        bridge.handle("pairing.openBrowser") {
            // Acts only when the controller has a verification address; openExternally still drops
            // non-http(s) values.
            pairing.verificationUri?.let { uri -> runOnUiThread { openExternally(uri) } }
            null
        }

        bridge.handle("connection.retry") {
            watchdog.retryNow()
            null
        }

        registerDownloadHandlers()
    }

    private fun registerDownloadHandlers() {
        val downloads = app.downloads

        bridge.handle("downloads.list") { JsonArray(downloads.items()) }
        // imdbId and ident are required and throw when missing. season and episode default to 0,
        // filename and title to an empty string, and the remaining fields stay null.
        bridge.handle("downloads.add") { message ->
            downloads.add(
                DownloadRequest(
                    imdbId = message.string("imdbId") ?: throw IllegalArgumentException("chybí imdbId"),
                    season = message.int("season") ?: 0,
                    episode = message.int("episode") ?: 0,
                    ident = message.string("ident") ?: throw IllegalArgumentException("chybí ident"),
                    filename = message.string("filename").orEmpty(),
                    title = message.string("title").orEmpty(),
                    episodeName = message.string("episodeName"),
                    type = message.string("type"),
                    year = message.int("year"),
                ),
            )
            null
        }
        // This handler and the three after it pass an empty string to the manager when their field
        // is missing, and they return no payload.
        bridge.handle("downloads.remove") { message -> downloads.remove(message.string("key").orEmpty()); null }
        bridge.handle("downloads.removeTitle") { message -> downloads.removeTitle(message.string("imdbId").orEmpty()); null }
        bridge.handle("downloads.pause") { message -> downloads.pause(message.string("key").orEmpty()); null }
        bridge.handle("downloads.resume") { message -> downloads.resume(message.string("key").orEmpty()); null }
        bridge.handle("downloads.local") { message -> downloadLocalHandler(downloads, message) }
        bridge.handle("downloads.detail") { message -> downloadDetailHandler(downloads, message) }
        bridge.handle("downloads.position") { message -> savePositionHandler(downloads, message) }
        // A missing or non-array beats field becomes an empty array; the manager's result is
        // returned to the page.
        bridge.handle("downloads.heartbeat") { message -> downloads.heartbeat(message["beats"] as? JsonArray ?: JsonArray(emptyList())) }
        bridge.handle("downloads.online") {
            // The page receives the ping result either way; download progress is synced in the
            // background only when the ping succeeds.
            val ok = watchdog.ping()
            if (ok) app.scope.launch { downloads.syncProgress() }
            JsonPrimitive(ok)
        }

        // Do adresy se dostane jen id ve tvaru IMDb (tt a číslice).
        val imdbShape = Regex("^tt\\d+$")
        // The id must match tt followed by digits before it goes into the URL. With imdbId tt123
        // and season 2, the page loads web/titul/tt123?season=2; season 0 or a missing season adds
        // no query. A bad id or a failed ping returns false without navigating.
        bridge.handle("downloads.openTitle") { message ->
            val imdb = message.string("imdbId") ?: return@handle JsonPrimitive(false)
            if (!imdbShape.matches(imdb)) return@handle JsonPrimitive(false)
            val online = watchdog.ping()
            if (online) {
                val season = message.int("season") ?: 0
                val query = if (season > 0) "?season=$season" else ""
                runOnUiThread { webView.loadUrl("${app.urls.web}/titul/$imdb$query") }
            }
            JsonPrimitive(online)
        }

        bridge.handle("downloads.open") {
            openDownloads()
            null
        }

        bridge.handle("downloads.leave") {
            // Also cancels pairing, because it goes through openWeb.
            openWeb()
            null
        }

    }

    /**
     * Umístí nativní video podle obdélníku ze stránky: CSS pixely převede na fyzické
     * a započte posun WebView.
     */
    fun applyVideoRect() {
        // Copied into a local so the null check and the use below see one value; a smart cast does
        // not hold on a mutable property.
        val boxed = videoRect
        if (boxed == null) {
            videoFrame.visibility = View.GONE
            return
        }
        // placeVideo receives the density, scroll offsets and known aspect ratio, and returns the
        // size, margins and visibility used below.
        val density = resources.displayMetrics.density
        val placed = placeVideo(
            boxed,
            density = density,
            scrollX = webView.scrollX,
            scrollY = webView.scrollY,
            videoRatio = videoAspect,
        )
        if (!placed.visible) {
            videoFrame.visibility = View.GONE
            return
        }
        videoFrame.updateLayoutParams<FrameLayout.LayoutParams> {
            width = placed.width
            height = placed.height
            leftMargin = placed.left
            topMargin = placed.top
        }
        // The frame is sized even without a player, but it is shown only once a player exists.
        // Because ensurePlayer does not call this method, a rectangle set before the first load
        // appears on the next call from a scroll, a setRect or an aspect-ratio change.
        if (player != null) videoFrame.visibility = View.VISIBLE
        videoFrame.requestLayout()
    }

    /**
     * handleBack reads this flag. Turning it off restores the unspecified orientation, the default
     * cutout mode and the system bars.
     */
    private fun applyImmersive(on: Boolean) {
        immersive = on
        // Celoobrazovkové video běží na šířku.
        requestedOrientation = if (on) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // The cutout mode exists from Android 9; in fullscreen, the window may extend into the
        // cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = if (on) {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                } else {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                }
            }
        }
        val controller = WindowCompat.getInsetsController(window, webView)
        if (on) {
            // Hidden bars reappear temporarily when the user swipes.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun keepScreenOn(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private companion object {
        const val TAG = "KinoMobile"

        /** Skript mostu v assetech aplikace. */
        const val BRIDGE_ASSET = "kino-bridge.js"

        /** Barva pozadí pod WebView, než ho zaplní stránka. */
        const val PAGE_BACKGROUND = 0xFF0E1116.toInt()
    }
}

/** Čtení textových, číselných a bool hodnot z JSON objektu; chybějící pole vrací null. */

internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull && it.isString }?.content?.takeIf(String::isNotEmpty)

/**
 * Parses the primitive's content, so 2.5 and "2.5" both give 2.5; a non-numeric value or a JSON
 * null gives null.
 */
internal fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull()

/**
 * A fractional value such as 2.5 gives null, not 2.
 */
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.content?.toIntOrNull()

/**
 * Only the exact lowercase true and false parse; "True", "1" or a missing field give null.
 */
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
