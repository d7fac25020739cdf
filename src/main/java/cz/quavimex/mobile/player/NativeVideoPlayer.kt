/*
 * Plays a video URL with Media3 ExoPlayer onto the given SurfaceView and forwards subtitle cues
 * into its own SubtitleView. The first load creates the player and later loads reuse it until stop
 * or release. When the URL is http, an ident is given and a link source exists, the item is played
 * through an ident URI and a resolving data source, so expired links can be renewed while it
 * plays. Playback state goes to onState every 500 ms from a main-looper ticker and also on
 * listener events. Tracks are reported with "group:track" ids that selectTrack parses back. Every
 * control method except load and setPreferences does nothing while no player exists.
 */
package cz.quavimex.mobile.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import android.view.View
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import cz.quavimex.core.data.StreamLinkSource
import cz.quavimex.core.player.KinoUri
import cz.quavimex.core.player.RenewingLoadErrorHandlingPolicy
import cz.quavimex.core.player.RenewingResolver
import cz.quavimex.core.player.StreamLinkProvider
import cz.quavimex.core.player.TrackLabels
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/**
 * Přehrávač postavený na Media3 ExoPlayer. Stav hlásí přes [onState] v pravidelném
 * intervalu, stopy přes [onTracks]; id stop mají tvar `skupina:stopa`.
 */
class NativeVideoPlayer(
    private val context: Context,
    private val frame: AspectRatioFrameLayout,
    private val surface: SurfaceView,
    private val subtitles: SubtitleView,
    private val http: OkHttpClient,
    private val userAgent: String,
    private val onState: (PlayerStateSnapshot) -> Unit,
    private val onLinkExpired: (atSeconds: Double) -> Unit,
    private val onUnsupported: (detail: String) -> Unit,
    private val onTracks: (List<TrackOption>) -> Unit,
    private val onAudioUnavailable: (detail: String) -> Unit = {},
    private val onAspectRatio: (Double) -> Unit = {},
    /** Zdroj linků pro obnovu za běhu. */
    private val links: StreamLinkSource? = null,
    /** Hlásí ident po obnově linku (doručeno na hlavním vlákně). */
    private val onRenewed: (String) -> Unit = {},
) {
    // Null before the first load and after stop; each load after a stop builds a new player.
    private var player: ExoPlayer? = null
    private val main = Handler(Looper.getMainLooper())
    // Only positive readings are stored, so a later zero position does not overwrite it;
    // onLinkExpired reports this value as the point to resume from.
    private var lastPositionSeconds = 0.0
    // Cleared on every load, so the same warning can show again for a new item, but repeated track
    // changes within one item raise it once.
    private var lastAudioWarning: String? = null

    /** Předvolby jazyka audia a titulků pro výběr stop. */
    private var preferences = PlaybackPreferencesSnapshot()

    /** Linky sdílené v rámci relace; provider je přes [RenewingResolver] obnovuje. */
    private val sessionLinks = links?.let { SessionLinks(it) }
    // Exists only when a link source was passed in, so renewal is impossible without one.
    private val linkProvider = sessionLinks?.let { StreamLinkProvider(it, "") }

    // The ticker reposts itself indefinitely, and only the removeCallbacks calls in load and stop
    // end the loop.
    private val ticker = object : Runnable {
        override fun run() {
            emitState()
            main.postDelayed(this, STATE_INTERVAL_MS)
        }
    }

    // The hints only matter for the renewal path; without an ident the URL is played as given.
    fun load(url: String, startSeconds: Double, hints: LoadHints = LoadHints()) {
        // Obnova linků jen pro http URL s identem a se zdrojem linků.
        val ident = hints.ident?.takeIf { url.startsWith("http", true) && links != null }
        // The renewing flag only takes effect when the player is created, so the data-source chain
        // follows the load that created the player, not later loads.
        val exo = player ?: create(renewing = ident != null).also { player = it }
        lastAudioWarning = null
        val item = if (ident != null && linkProvider != null && sessionLinks != null) {
            // Nová relace → zahodit linky předchozí relace.
            if (sessionLinks.sessionId != hints.sessionId) {
                // When the session id differs from the stored one (for example "a" then "b"),
                // cached links are dropped before the new id is stored; repeated loads in one
                // session keep them.
                linkProvider.clear()
                sessionLinks.sessionId = hints.sessionId
            }
            // runBlocking blocks the calling thread until seed returns, so the provider already
            // holds this url and expiry before the player first resolves the ident URI.
            runBlocking { linkProvider.seed(ident, url, hints.expiresAt, null) }
            // The item URI comes from the ident rather than the http url, so the MIME type is
            // guessed from the real url with mimeTypeFor.
            MediaItem.Builder().setUri(KinoUri.forIdent(ident))
                .setMediaId(ident)
                .setMimeType(mimeTypeFor(url))
                .build()
        } else {
            // Used for non-http URLs, URLs without an ident, and whenever no link source exists;
            // nothing is renewed on this path.
            MediaItem.fromUri(url)
        }
        exo.setMediaItem(item)
        exo.prepare()
        // Seconds are converted to milliseconds, so 90.5 becomes 90500; zero or a negative start
        // plays from the beginning.
        if (startSeconds > 0.0) exo.seekTo((startSeconds * 1000.0).toLong())
        exo.playWhenReady = true
        frame.visibility = View.VISIBLE
        // The callback is removed before it is posted, so repeated loads never run two tickers
        // side by side.
        main.removeCallbacks(ticker)
        main.post(ticker)
    }

    fun setVolume(volume: Double) {
        // Out-of-range input is clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        player?.volume = volume.coerceIn(0.0, 1.0).toFloat()
    }

    fun setPaused(paused: Boolean) {
        player?.playWhenReady = !paused
        // The state is emitted immediately rather than waiting up to one ticker interval.
        emitState()
    }

    fun seek(seconds: Double, relative: Boolean) {
        val exo = player ?: return
        // With relative seeking the offset is added to the current position, so 5 s minus 10 s
        // gives -5000 ms, which is then clamped to 0.
        val target = if (relative) exo.currentPosition + (seconds * 1000.0).toLong()
        else (seconds * 1000.0).toLong()
        exo.seekTo(target.coerceAtLeast(0L))
        emitState()
    }

    // The ticker is removed first, so no emitState runs against a player that is being released.
    fun stop() {
        main.removeCallbacks(ticker)
        player?.release()
        player = null
        // Cached links are dropped, so the next load seeds them again.
        linkProvider?.clear()
        frame.visibility = View.GONE
        // Clears any subtitle still shown, since the released player sends no more cues.
        subtitles.setCues(emptyList())
    }

    /**
     * Uloží předvolby a použije je na běžící přehrávač; bez jazyka titulků se
     * titulky vypnou.
     */
    fun setPreferences(next: PlaybackPreferencesSnapshot) {
        // Stored even without a player, so create applies them to the next player.
        preferences = next
        val exo = player ?: return
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(next.audioLanguage)
            .setPreferredTextLanguage(next.subtitleLanguage)
            .setTrackTypeDisabled(
                C.TRACK_TYPE_TEXT,
                next.subtitleLanguage == null,
            )
            .build()
    }

    // Returns an empty list while no player exists.
    fun tracks(): List<TrackOption> = player?.currentTracks?.let(::trackOptions) ?: emptyList()

    fun selectTrack(kind: String, id: String?) {
        val exo = player ?: return
        // Any kind other than "audio" is treated as text.
        val trackType = if (kind == "audio") C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
        // For text, a null id disables subtitles; for audio, the type stays enabled and clearing
        // the overrides hands the choice back to the language preference.
        if (id == null) {
            // "Off": text potlačíme typ-disable paramem, audio (nemá „off")
            // necháme prostě všechny povolené.
            exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(trackType, trackType == C.TRACK_TYPE_TEXT)
                .clearOverridesOfType(trackType)
                .build()
            return
        }
        // Malformed ids are ignored without error.
        val (groupIndex, trackIndex) = parseTrackId(id) ?: return
        val groups = exo.currentTracks.groups
        // Ids are indexes into currentTracks, so they only hold while the list that produced them
        // is current; an out-of-range group is ignored.
        val group = groups.getOrNull(groupIndex) ?: return
        // The type is enabled again, so picking a subtitle after "Off" works, and the new override
        // replaces any earlier one for that type.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(trackType, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            .build()
    }

    // Release is the same as stop, so the object can be loaded again afterwards.
    fun release() {
        stop()
    }

    // The track selector starts from the stored preferences, so choices made before the first load
    // are honoured.
    private fun create(renewing: Boolean): ExoPlayer {
        val trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setPreferredAudioLanguage(preferences.audioLanguage)
                    .setPreferredTextLanguage(preferences.subtitleLanguage)
                    .setTrackTypeDisabled(
                        C.TRACK_TYPE_TEXT,
                        preferences.subtitleLanguage == null,
                    )
                    .build(),
            )
        }
        // Dekodéry z extenzí jsou povolené; při selhání dekodéru se zkusí záložní.
        val rendererFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        // OkHttp serves network reads with the given user agent, while DefaultDataSource covers
        // other URI schemes.
        val dataSource = DefaultDataSource.Factory(
            context,
            OkHttpDataSource.Factory(http).setUserAgent(userAgent),
        )
        // Without renewal the plain data source is used and no renewing error policy is installed.
        val provider = if (renewing) linkProvider else null
        val mediaSource = DefaultMediaSourceFactory(
            provider?.let {
                // The resolver can run off the main thread, so onRenewed is posted through the
                // main handler.
                ResolvingDataSource.Factory(
                    dataSource,
                    RenewingResolver(it) { fresh -> main.post { onRenewed(fresh) } },
                )
            } ?: dataSource,
        ).let { f ->
            if (provider != null) f.setLoadErrorHandlingPolicy(RenewingLoadErrorHandlingPolicy(provider)) else f
        }
        // Playback starts once 2.5 s is buffered, or 5 s after a rebuffer, and the buffer is kept
        // between 30 s and 120 s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 30_000,
                /* maxBufferMs = */ 120_000,
                /* bufferForPlaybackMs = */ 2_500,
                /* bufferForPlaybackAfterRebufferMs = */ 5_000,
            )
            .build()
        return ExoPlayer.Builder(context)
            .setRenderersFactory(rendererFactory)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(mediaSource)
            .setLoadControl(loadControl)
            .build().also { exo ->
                exo.setVideoSurfaceView(surface)
                // The listener property is declared below create, but create only runs from load
                // after construction, so the property is already set.
                exo.addListener(listener)
                // Drží zámek procesoru i Wi-Fi, aby přehrávání běželo i při zhasnutém displeji.
                exo.setWakeMode(C.WAKE_MODE_NETWORK)
                // Při odpojení sluchátek se přehrávání pozastaví.
                exo.setHandleAudioBecomingNoisy(true)
                // Audio focus spravuje přehrávač sám.
                exo.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    /* handleAudioFocus = */ true,
                )
            }
    }

    // Each callback runs on the player's application thread.
    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) = emitState()
        override fun onIsPlayingChanged(isPlaying: Boolean) = emitState()

        override fun onTracksChanged(tracks: Tracks) {
            // The track list is reported before the audio check, so the UI gets the list even when
            // no audio track can play.
            onTracks(trackOptions(tracks))
            // Žádná přehratelná audio stopa → upozornit, jinak by video běželo potichu.
            val warning = AudioSupport.missingAudioMessage(
                countSupportedAudio(tracks),
                unsupportedAudioMimeTypes(tracks),
            )
            // Only a new message is logged and forwarded, so the same warning is not repeated on
            // every track change.
            if (warning != null && warning != lastAudioWarning) {
                lastAudioWarning = warning
                Log.w(TAG, warning)
                onAudioUnavailable(warning)
            }
            emitState()
        }

        override fun onCues(cueGroup: CueGroup) {
            // Cues go to the separate SubtitleView rather than to a player view.
            subtitles.setCues(cueGroup.cues)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // A zero height means the size is not known yet and would divide by zero.
            if (videoSize.height <= 0) return
            // Pixel aspect is applied, so 1440×1080 with a ratio of 1.333 gives 1920/1080 ≈ 1.78.
            val ratio = videoSize.width.toFloat() * videoSize.pixelWidthHeightRatio / videoSize.height
            frame.setAspectRatio(ratio)
            onAspectRatio(ratio.toDouble())
        }

        // Expired links resume from the last known position, while unplayable files pass a detail
        // text.
        override fun onPlayerError(error: PlaybackException) {
            // HTTP kód hledáme v řetězci příčin.
            val http = generateSequence<Throwable>(error.cause) { it.cause }
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                .firstOrNull()
            Log.w(TAG, "přehrávání spadlo (kód ${error.errorCode}, http ${http?.responseCode})", error)
            // The when is exhaustive over the sealed verdict, so a new verdict type must be
            // handled here.
            when (val verdict = classifyPlaybackError(error.errorCode, http?.responseCode, error.message)) {
                is PlaybackVerdict.LinkExpired -> onLinkExpired(lastPositionSeconds)
                is PlaybackVerdict.Unsupported -> onUnsupported(verdict.detail)
            }
        }
    }

    private fun emitState() {
        val exo = player ?: return
        // An unknown duration (C.TIME_UNSET) is reported as 0.
        val duration = if (exo.duration == C.TIME_UNSET) 0.0 else exo.duration / 1000.0
        val position = exo.currentPosition / 1000.0
        // Updated on every emit, whether from the ticker or from a listener event.
        if (position > 0.0) lastPositionSeconds = position
        onState(
            PlayerStateSnapshot(
                positionSeconds = position,
                durationSeconds = duration,
                paused = !exo.playWhenReady,
                buffering = exo.playbackState == Player.STATE_BUFFERING,
                ended = exo.playbackState == Player.STATE_ENDED,
                bufferedSeconds = exo.bufferedPosition / 1000.0,
            ),
        )
    }

    // Only audio and text groups produce options.
    private fun trackOptions(tracks: Tracks): List<TrackOption> {
        val out = mutableListOf<TrackOption>()
        // Skipped groups still count, so with video in group 0 and audio in group 1 the first
        // audio id is "1:0", which matches currentTracks.groups.
        tracks.groups.forEachIndexed { groupIndex, group ->
            val kind = when (group.type) {
                C.TRACK_TYPE_AUDIO -> "audio"
                C.TRACK_TYPE_TEXT -> "text"
                else -> return@forEachIndexed
            }
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                // The forced flag is passed only for text tracks.
                val label = if (kind == "audio") {
                    TrackLabels.audioLabel(format.language, format.label, format.channelCount, format.sampleMimeType)
                } else {
                    TrackLabels.textLabel(
                        format.language,
                        format.label,
                        isForced = format.selectionFlags and C.SELECTION_FLAG_FORCED != 0,
                        codec = format.sampleMimeType,
                    )
                }
                // Unsupported tracks are still listed but marked, so the UI can show them as
                // unplayable.
                out += TrackOption(
                    id = "$groupIndex:$i",
                    kind = kind,
                    label = label,
                    active = group.isTrackSelected(i),
                    supported = group.isTrackSupported(i),
                )
            }
        }
        // Options appear in group order, then track order within each group.
        return out
    }

    /** Počet audio stop, které zařízení umí přehrát. */
    private fun countSupportedAudio(tracks: Tracks): Int = tracks.groups
        .filter { it.type == C.TRACK_TYPE_AUDIO }
        .sumOf { audio -> (0 until audio.length).count { audio.isTrackSupported(it) } }

    /** MIME typy audio stop, které zařízení neumí přehrát. */
    private fun unsupportedAudioMimeTypes(tracks: Tracks): List<String> = tracks.groups
        .filter { it.type == C.TRACK_TYPE_AUDIO }
        .flatMap { audio ->
            (0 until audio.length)
                .filter { !audio.isTrackSupported(it) }
                .mapNotNull { audio.getTrackFormat(it).sampleMimeType }
        }

    // "1:0" gives (1, 0), while "1:0:2" and "a:0" give null.
    private fun parseTrackId(id: String): Pair<Int, Int>? {
        val parts = id.split(':')
        if (parts.size != 2) return null
        return parts[0].toIntOrNull()?.let { group ->
            parts[1].toIntOrNull()?.let { group to it }
        }
    }

    // TAG is used for log lines, and STATE_INTERVAL_MS sets the ticker period.
    private companion object {
        const val TAG = "KinoPlayer"
        const val STATE_INTERVAL_MS = 500L
    }
}

// --- file-extension → MIME type -----------------------------------------------

/**
 * The MIME type guessed from the file extension of [url], ignoring its query string.
 *
 * Unknown or missing extensions are treated as Matroska.
 */
internal fun mimeTypeFor(url: String): String {
    // Dropping the query first keeps "?t=1.5" from being read as an extension.
    val path = url.substringBefore('?')
    val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    // "mov" maps to video/mp4 as well, and any other extension falls back to Matroska.
    return when (ext) {
        "mp4", "m4v" -> "video/mp4"
        "avi" -> "video/x-msvideo"
        "mov" -> "video/mp4"
        "ts", "m2ts" -> "video/mp2t"
        "mpg", "mpeg" -> "video/mp2p"
        else -> "application/x-matroska"
    }
}
