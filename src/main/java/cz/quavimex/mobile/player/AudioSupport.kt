package cz.quavimex.mobile.player

import cz.quavimex.core.player.TrackLabels

/**
 * The message shown when a file plays with no sound because the phone has no
 * decoder for its audio tracks. `null` when the phone can play at least one audio
 * track, or when no unsupported audio track is known.
 */
internal object AudioSupport {

    fun missingAudioMessage(supportedTracks: Int, unsupportedMimeTypes: List<String>): String? {
        if (supportedTracks > 0 || unsupportedMimeTypes.isEmpty()) return null
        // codecLabel results that are null are dropped and repeats merged, so two tracks in one
        // codec name it once.
        val codecs = unsupportedMimeTypes
            .mapNotNull { TrackLabels.codecLabel(it) }
            .distinct()
        // If no codec could be named, a generic phrase stands in for the format list.
        val which = when {
            codecs.isEmpty() -> "Zvuk tohohle souboru"
            codecs.size == 1 -> "Zvuk ve formátu ${codecs[0]}"
            else -> "Zvuk ve formátech ${codecs.joinToString(", ")}"
        }
        return "$which telefon nepřehraje, takže film běží bez zvuku." +
            " Vyber jinou variantu — v přehrávači pod Kvalita nebo Dabing."
    }
}
