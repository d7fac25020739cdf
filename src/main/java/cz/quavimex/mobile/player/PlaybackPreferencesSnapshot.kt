/*
 * Language codes used to pick audio and subtitle tracks; a null subtitle language turns subtitles
 * off.
 */
package cz.quavimex.mobile.player

data class PlaybackPreferencesSnapshot(
    val audioLanguage: String? = "cs",
    val subtitleLanguage: String? = "cs",
)
