package cz.quavimex.mobile.downloads

import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Síťová vrstva manageru stahování, oddělená rozhraním.
 */
interface DownloadHttp {
    /** Přerušení probíhajícího stahování. */
    fun cancel()

    /**
     * Stažení přímé URL do souboru [target].
     * `false` při chybě.
     */
    suspend fun file(url: String, target: File): Boolean

    /** Požadavek [method] na [path]; vrací (HTTP kód, tělo odpovědi). */
    suspend fun json(path: String, method: String = "GET", body: JsonElement? = null): Pair<Int, JsonObject?>

    /**
     * Stažení videa od pozice [offset] do souboru [target]; průběh hlásí přes [onProgress].
     */
    suspend fun video(url: String, offset: Long, target: File, onProgress: (done: Long, total: Long) -> Unit): DownloadOutcome
}
