/*
 * Checks helpers and wire types of the core data package: image URL rules, Iso8601 formatting,
 * serialization defaults of the remote types, and the KinoError that each server refusal turns
 * into. The last test drives app.api against the stub, which the harness starts before each test.
 */
package cz.quavimex.mobile

import cz.quavimex.core.data.Images
import cz.quavimex.core.data.Iso8601
import cz.quavimex.core.data.KinoError
import cz.quavimex.core.data.RemotePollResponse
import cz.quavimex.core.data.RemoteState
import cz.quavimex.core.data.RemotePlaybackState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 15–17: image URLs, timestamps, wire types, and the API's error cases. */
@RunWith(RobolectricTestRunner::class)
class CoreDataTest : AppHarness() {
    @Test
    fun imageUrlsFollowTheirRules() {
        // Relative paths get a fixed size segment for each image kind. Full URLs pass only for
        // some hosts: http is upgraded to https and the host's case is kept, while other hosts,
        // paths under /seed/ and null give null.
        assertEquals("https://image.tmdb.org/t/p/w500/a.jpg", Images.poster("/a.jpg"))
        assertEquals("https://image.tmdb.org/t/p/w1280/b.jpg", Images.backdrop("/b.jpg"))
        assertEquals("https://image.tmdb.org/t/p/w300/c.jpg", Images.still("/c.jpg"))
        assertNull(Images.profile("/seed/d.jpg"))
        assertEquals("https://x.example/e.jpg", Images.poster("https://x.example/e.jpg"))
        assertEquals("https://UPLOAD.wikimedia.org/f.jpg", Images.poster("http://UPLOAD.wikimedia.org/f.jpg"))
        assertNull(Images.poster("http://other.example/g.jpg"))
        assertNull(Images.poster(null))
    }

    @Test
    fun timestampsAreUtcIncludingBefore1970() {
        // Millisecond counts map to UTC with three fraction digits. Negative counts must land
        // before the epoch, including one far before it.
        assertEquals("1970-01-01T00:00:00.000Z", Iso8601.now(0))
        assertEquals("2024-02-29T23:59:59.999Z", Iso8601.now(1_709_251_199_999))
        assertEquals("1969-12-31T23:59:59.000Z", Iso8601.now(-1_000))
        assertEquals("1900-03-01T00:00:00.000Z", Iso8601.now(-2_203_891_200_000))
    }

    @Test
    fun wireTypesRoundTripAndDefaultMissingFields() {
        val state = RemoteState(screen = "player", playback = RemotePlaybackState("tt1", "Film", positionSeconds = 1.5, durationSeconds = 90.0, state = "playing"))
        val text = Json.encodeToString(RemoteState.serializer(), state)
        // The round trip compares with data-class equality, so every field must survive encoding.
        assertEquals(state, Json.decodeFromString(RemoteState.serializer(), text))
        val response = Json.decodeFromString(RemotePollResponse.serializer(), """{"commands":[{"id":"1","type":"pause"}]}""")
        assertEquals("pause", response.commands.single().type)
        // Fields missing from the JSON decode to their null defaults.
        assertNull(response.serverTime)
        assertNull(response.commands.single().imdbId)
    }

    @Test
    fun apiRefusalsBecomeTheirErrorCases() {
        // With the stub offline, the pairing call gets a server error, which request turns into
        // Upstream carrying the server's message.
        stub.online = false
        val upstream = runCatching { runBlocking { app.api.startPairing("Telefon", "android") } }.exceptionOrNull()
        assertTrue(upstream is KinoError.Upstream)
        assertEquals("Server je mimo provoz", upstream!!.message)
        // The stub goes back online inside the same runBlocking. With its release list empty the
        // server refuses, and latestRelease turns that KinoError into null.
        assertNull(runBlocking { stub.online = true; stub.releases.clear(); app.api.latestRelease("mobile") })
        val unknown = runCatching { runBlocking { app.api.pollPairingTokens("nope") } }.exceptionOrNull()
        // An unknown device code is refused with a status outside the named cases, so it falls to
        // Unexpected with the server's message.
        assertTrue(unknown is KinoError.Unexpected && unknown.message == "Neznámý párovací kód")
    }
}
