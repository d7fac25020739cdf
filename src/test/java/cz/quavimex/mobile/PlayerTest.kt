/*
 * Checks the native player that the web page drives through bridge calls, with its video frame
 * placed in the web view's layout. Each test signs in, waits for the web origin and fetches a real
 * stream link from the stub. It then makes player.* calls and reads back the "player:state" and
 * "player:tracks" events, or the ExoPlayer itself, reached by reflection. Playback opens
 * asynchronously, so checks on duration, tracks and renewal pump until the event has arrived.
 */
package cz.quavimex.mobile

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 7–8: the native player and the placement of its frame. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppHarness() {
    /** A stream link as the web page gets it from the server. */
    private fun link(ident: String): JsonObject {
        // Posts straight to the stub's stream endpoint with OkHttp, outside the web view, to get
        // the same URL and expiry a page would get.
        val request = Request.Builder().url("${stub.web}/klient/stream")
            .post("""{"ident":"$ident"}""".toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    private fun states() = events("player:state").map { it!!.jsonObject }

    private fun JsonObject.num(key: String) = get(key)!!.jsonPrimitive.content.toDouble()

    private fun onWeb() { signIn(); launch(); pumpUntil { bridge.currentOrigin != null } }

    /**
     * The frame is taken as the first child of the web view's parent, so it must stay at index 0
     * of that layout.
     */
    private val frame get() = (webView.parent as ViewGroup).getChildAt(0)

    private fun exo(): ExoPlayer {
        // Reads the activity's private field "player" and then that object's private field
        // "player"; renaming either one breaks these tests.
        val native = MainActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(activity)!!
        return native.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(native) as ExoPlayer
    }

    private fun load(ident: String) {
        val link = link(ident)
        val expiry = link["expiresAt"]!!.jsonPrimitive.content
        // Passes the link with the fixed session "s1" and the server's expiry, as a page call
        // would.
        assertTrue(call("player.load", """{"url":"${link["url"]!!.jsonPrimitive.content}","ident":"$ident","sessionId":"s1","expiresAt":"$expiry"}""").ok)
    }

    @Test
    fun loadedStreamPlaysAndTheControlsActOnIt() {
        onWeb()
        // sync returns raw JSON text, hence the quoted string.
        assertEquals("\"embedded\"", bridge.sync("player.mode"))
        load("bb-s01e01")
        // A duration of two seconds for "bb-s01e01" shows that the stream was opened and its
        // length read.
        pumpUntil("duration") { states().any { it.num("durationSeconds") == 2.0 } }
        pumpUntil("tracks") { events("player:tracks").isNotEmpty() }
        val track = events("player:tracks").last()!!.jsonArray.single().jsonObject
        assertEquals("audio", track["kind"]!!.jsonPrimitive.content)
        // The sample's only track is a mono PCM audio track with no language, which gives this
        // label.
        assertEquals("Neznámý jazyk · mono · PCM", track["label"]!!.jsonPrimitive.content)
        assertEquals(View.VISIBLE, frame.visibility)

        call("player.setPaused", """{"paused":true}""")
        assertTrue(states().last()["paused"]!!.jsonPrimitive.content.toBoolean())
        call("player.seek", """{"seconds":1.5}""")
        assertEquals(1.5, states().last().num("positionSeconds"), 0.01)
        call("player.seek", """{"seconds":-5,"mode":"relative"}""")
        // A relative seek of −5 from 1.5 would land at −3.5, so it is clamped to the start.
        assertEquals(0.0, states().last().num("positionSeconds"), 0.01)
        call("player.setVolume", """{"volume":0.7,"muted":true}""")
        // Muting wins over the given volume; the player stays at 0 until a call comes without
        // muted.
        assertEquals(0f, exo().volume)
        call("player.setVolume", """{"volume":0.7}""")
        assertEquals(0.7f, exo().volume)
        call("player.setPreferences", """{"audioLanguage":"en"}""")
        assertEquals(listOf("en"), exo().trackSelectionParameters.preferredAudioLanguages)
        // Setting an audio language with no subtitle preference also leaves the text track type
        // disabled.
        assertTrue(C.TRACK_TYPE_TEXT in exo().trackSelectionParameters.disabledTrackTypes)
        call("player.selectTrack", """{"kind":"audio","id":"0:0"}""")
        // Selecting a track by id adds exactly one override.
        assertEquals(1, exo().trackSelectionParameters.overrides.size)
        assertEquals(1, call("player.tracks").payload!!.jsonArray.size)

        call("player.stop")
        assertEquals(View.GONE, frame.visibility)
        // Stopping hides the frame and empties the track list.
        assertEquals(0, call("player.tracks").payload!!.jsonArray.size)
        // A path outside the downloads folder is refused with a message instead of being played.
        val refused = call("player.load", """{"url":"/data/elsewhere/video.mkv"}""")
        assertFalse(refused.ok)
        assertEquals("tenhle soubor nepatří do stažených", refused.payload!!.jsonObject["message"]!!.jsonPrimitive.content)
    }

    @Test
    fun linkRefusedByTheServerIsRenewedAndPlaybackGoesOn() {
        onWeb()
        // A 1 ms lifetime and a 20 ms sleep make the link expire before it is used. The lifetime
        // is then restored so the renewed link stays valid.
        stub.linkTtlMs = 1
        val link = link("bb-s01e02")
        Thread.sleep(20)
        stub.linkTtlMs = 3_600_000
        // No expiresAt is sent, so the player learns that the link is dead only when the server
        // refuses it.
        assertTrue(call("player.load", """{"url":"${link["url"]!!.jsonPrimitive.content}","ident":"bb-s01e02"}""").ok)
        pumpUntil("renewed") { events("player:renewed").isNotEmpty() }
        assertEquals("bb-s01e02", events("player:renewed").single()!!.jsonPrimitive.content)
        pumpUntil("duration") { states().any { it.num("durationSeconds") == 3.0 } }
        // The file was fetched from the stub, and the stream endpoint was called twice: once by
        // link() and once by the renewal.
        assertTrue(stub.requests.any { it.startsWith("GET /soubory/") } && stub.requests.count { it == "POST /klient/stream" } == 2)
    }

    @Test
    fun setRectPlacesTheFrameAndFullscreenTurnsLandscape() {
        onWeb()
        load("bb-s01e01")
        call("player.setRect", """{"x":10,"y":20,"width":320,"height":180,"dpr":2,"fixed":true}""")
        val params = frame.layoutParams as FrameLayout.LayoutParams
        // With dpr 2 every value doubles: 10, 20, 320, 180 become 20, 40, 640, 360.
        assertEquals(listOf(20, 40, 640, 360), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        assertEquals(View.VISIBLE, frame.visibility)
        call("player.setRect", """{"x":10,"y":20,"width":0,"height":180}""")
        // A zero width hides the frame.
        assertEquals(View.GONE, frame.visibility)

        call("player.setFullscreen", """{"on":true}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        call("player.setFullscreen", """{"on":false}""")
        // Leaving fullscreen returns the orientation from sensor landscape to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }
}
