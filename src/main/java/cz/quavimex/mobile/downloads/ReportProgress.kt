/*
 * Forwards done and total byte counts for a key to manager.progress.
 */
package cz.quavimex.mobile.downloads

internal suspend fun reportProgress(
    manager: DownloadManager,
    key: String,
    bytesDone: Long,
    bytesTotal: Long,
) {
    manager.progress(key, bytesDone, bytesTotal)
}
