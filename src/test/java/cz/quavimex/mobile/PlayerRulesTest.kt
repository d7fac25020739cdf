/*
 * Plain JUnit checks of the rules under the player. It covers the Czech labels built for tracks
 * and how a page rectangle becomes a view rectangle. It also covers how a playback failure is
 * blamed on the link or on the phone, and when the link provider asks its source for a fresh link.
 */
package cz.quavimex.mobile

import cz.quavimex.core.data.StreamLink
import cz.quavimex.core.data.StreamLinkSource
import cz.quavimex.core.player.StreamLinkProvider
import cz.quavimex.core.player.TrackLabels
import cz.quavimex.mobile.player.PlaybackVerdict
import cz.quavimex.mobile.player.ViewRect
import cz.quavimex.mobile.player.WebRect
import cz.quavimex.mobile.player.classifyPlaybackError
import cz.quavimex.mobile.player.placeVideo
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that the player and its frame rest on. */
class PlayerRulesTest {
    @Test
    fun trackLabelsNameLanguageLayoutAndCodecInCzech() {
        assertEquals("Dolby Digital", TrackLabels.codecLabel("audio/ac3"))
        assertNull(TrackLabels.codecLabel("audio/x-unknown"))
        // Six channels are named 5.1, and the known codec is added last; the parts are joined with
        // a middle dot.
        assertEquals("Čeština · 5.1 · Dolby Digital Plus", TrackLabels.audioLabel("cs", null, 6, "audio/eac3"))
        // A track title follows the language after an en dash, two channels read as stereo and a
        // null codec drops its part.
        assertEquals("Angličtina – Komentář režiséra · stereo", TrackLabels.audioLabel("en", "Komentář režiséra", 2, null))
        // An undetermined language, an unknown channel count (-1) and no codec leave only the
        // unknown-language label.
        assertEquals("Neznámý jazyk", TrackLabels.audioLabel("und", null, -1, null))
        // A title equal to the language name is not repeated, and the forced flag adds its own
        // part before the codec.
        assertEquals("Čeština · vynucené · SRT", TrackLabels.textLabel("cs", "Čeština", true, "application/x-subrip"))
    }

    @Test
    fun placeVideoScalesScrollsAndLetterboxes() {
        val box = WebRect(x = 10.0, y = 100.0, width = 400.0, height = 300.0, fixed = false)
        // With no dpr the density 2 scales CSS pixels: x 10 gives 20, y 100×2 minus scrollY 50
        // gives 150, and 400×300 gives 800×600.
        assertEquals(ViewRect(20, 150, 800, 600), placeVideo(box, 2f, scrollX = 0, scrollY = 50))
        // A given dpr of 1 wins over density 3, and a fixed box ignores scrolling. Fitting 16:9
        // into 400×300 gives 400×225, centred down by (300−225)/2 = 37.5, so y = 137.
        assertEquals(ViewRect(10, 137, 400, 225), placeVideo(box.copy(fixed = true, dpr = 1.0), 3f, 0, 0, videoRatio = 16.0 / 9))
        // A square video in the 400×300 box is pillarboxed to 300×300 and moved right by 50, so x
        // = 60.
        assertEquals(ViewRect(60, 100, 300, 300), placeVideo(box.copy(dpr = 1.0), 1f, 0, 0, videoRatio = 1.0))
        // A box with no height gives a placement that is not visible.
        assertEquals(false, placeVideo(box.copy(height = 0.0), 2f, 0, 0, 1.5).visible)
    }

    @Test
    fun playbackErrorsBlameTheLinkOrThePhone() {
        // An HTTP status is decided first: 410 and 503 mean an expired link, even under 4001,
        // which without a status blames the codec further down.
        assertEquals(PlaybackVerdict.LinkExpired, classifyPlaybackError(4001, 410, null))
        assertEquals(PlaybackVerdict.LinkExpired, classifyPlaybackError(2000, 503, null))
        // A 400 from the server is not treated as expiry; the status is put into the message
        // instead.
        assertEquals(PlaybackVerdict.Unsupported("Server odpověděl 400"), classifyPlaybackError(2004, 400, null))
        assertEquals(PlaybackVerdict.Unsupported("tenhle kontejner Android neotevře"), classifyPlaybackError(3003, null, "x"))
        assertEquals(PlaybackVerdict.Unsupported("tenhle kodek telefon neumí"), classifyPlaybackError(4001, null, null))
        assertEquals(PlaybackVerdict.Unsupported("tenhle kodek telefon neumí"), classifyPlaybackError(4004, null, null))
        // A code with no rule of its own falls back to an expired link.
        assertEquals(PlaybackVerdict.LinkExpired, classifyPlaybackError(9999, null, null))
    }

    @Test
    fun providerRenewsOnlyExpiredOrRefusedLinks() = runBlocking {
        val asked = mutableListOf<Boolean>()
        val source = object : StreamLinkSource {
            override suspend fun streamLink(ident: String, sessionId: String?, renewal: Boolean): StreamLink {
                asked += renewal
                return StreamLink(ident, "https://cdn/${asked.size}", Instant.now().plusSeconds(60).toString())
            }
        }
        val provider = StreamLinkProvider(source, "s")
        provider.seed("a", "https://cdn/seed", Instant.now().plusSeconds(60).toString(), null)
        // The pair holds the link and whether it was just renewed; a seeded link still within its
        // lifetime is served unchanged.
        assertEquals("https://cdn/seed" to false, provider.current("a").let { it.first.url to it.second })
        // Marking a link expired makes the next current call ask the source with renewal set,
        // whatever the stored expiry says.
        provider.markExpired("a")
        assertEquals("https://cdn/1" to true, provider.current("a").let { it.first.url to it.second })
        // The renewed link is kept, so asking again does not reach the source and reports no
        // renewal.
        assertEquals("https://cdn/1" to false, provider.current("a").let { it.first.url to it.second })
        provider.seed("b", "https://cdn/old", Instant.now().minusSeconds(1).toString(), null)
        // A seed whose expiry has already passed is renewed on first use.
        assertEquals("https://cdn/2", provider.current("b").first.url)
        provider.seed("c", "https://cdn/forever", null, null)
        // A seed with no expiry is never renewed.
        assertEquals("https://cdn/forever", provider.current("c").first.url)
        // The source was asked exactly twice, both times as a renewal, so no link served here came
        // from a plain fetch.
        assertEquals(listOf(true, true), asked)
    }
}
