/*
 * Builds the Czech text shown for each audio and subtitle track by joining up to three parts with
 * a middle dot: the language name, then a channel layout or forced marker, then a codec's short
 * name. Parts that come out null are dropped. name always yields text, and falls back to a fixed
 * phrase when neither the language nor the label is usable.
 */
package cz.quavimex.core.player

import java.util.Locale

/** Czech labels of audio and subtitle tracks for the track menus. */
object TrackLabels {
    /**
     * Keys are lowercase, and codecLabel lowercases the MIME type before the lookup, so
     * differences in case still match.
     */
    private val CODECS = mapOf(
        "audio/mp4a-latm" to "AAC",
        "audio/ac3" to "Dolby Digital",
        "audio/eac3" to "Dolby Digital Plus",
        "audio/eac3-joc" to "Dolby Atmos",
        "audio/true-hd" to "Dolby TrueHD",
        "audio/vnd.dts" to "DTS",
        "audio/vnd.dts.hd" to "DTS-HD",
        "audio/mpeg" to "MP3",
        "audio/opus" to "Opus",
        "audio/vorbis" to "Vorbis",
        "audio/flac" to "FLAC",
        "audio/raw" to "PCM",
        "application/x-subrip" to "SRT",
        "text/x-ssa" to "SSA",
        "text/vtt" to "WebVTT",
        "application/pgs" to "PGS",
        "application/vobsub" to "VobSub",
    )
    private val CZECH = Locale.forLanguageTag("cs")

    /** A codec's short name; null when the MIME type is unknown. */
    fun codecLabel(mime: String?): String? = mime?.let { CODECS[it.lowercase()] }

    fun audioLabel(language: String?, label: String?, channels: Int, codec: String?): String {
        // For example, 6 channels give 5.1 and 3 give a count phrase. Zero or a negative count
        // leaves the layout out of the label.
        val layout = when {
            channels == 1 -> "mono"
            channels == 2 -> "stereo"
            channels == 6 -> "5.1"
            channels == 8 -> "7.1"
            channels > 0 -> "$channels kanálů"
            else -> null
        }
        return listOfNotNull(name(language, label), layout, codecLabel(codec)).joinToString(" · ")
    }

    fun textLabel(language: String?, label: String?, isForced: Boolean, codec: String?): String =
        listOfNotNull(name(language, label), "vynucené".takeIf { isForced }, codecLabel(codec))
            .joinToString(" · ")

    /** The language in Czech, with the track's own label after it when that says more. */
    private fun name(language: String?, label: String?): String {
        // Blank and und codes give no language. A display name equal to the code itself, which
        // Locale returns for codes it cannot name, is dropped too.
        val lang = language?.takeIf { it.isNotBlank() && it != "und" }
            ?.let { Locale.forLanguageTag(it).getDisplayLanguage(CZECH) }
            ?.takeIf { it.isNotBlank() && it != language }
            ?.replaceFirstChar { it.titlecase(CZECH) }
        // The track's own label is kept only when it adds something beyond the language name,
        // compared ignoring case.
        val own = label?.trim()?.takeIf { it.isNotEmpty() && !it.equals(lang, ignoreCase = true) }
        return listOfNotNull(lang, own).joinToString(" – ").ifEmpty { "Neznámý jazyk" }
    }
}
