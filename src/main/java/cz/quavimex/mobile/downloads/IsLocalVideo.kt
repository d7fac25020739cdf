package cz.quavimex.mobile.downloads

import java.io.File

// A path counts as local only if it lies under the download root and matches a known entry's video.
internal suspend fun isLocalVideo(
    entries: List<OfflineEntry>,
    path: String,
    manager: DownloadManager,
): Boolean {
    val target = try {
        File(path).canonicalFile
    } catch (error: Throwable) {
        return false
    }
    val root = try {
        manager.root.canonicalFile
    } catch (error: Throwable) {
        return false
    }

    // The trailing separator keeps a sibling like "root2" from matching "root", and rejects the
    // root itself.
    val isChild = target.path.startsWith(root.path + File.separator)
    if (!isChild) return false

    return entries.any { entry ->
        val expected = manager.absolute(entry.video)?.let { runCatching { it.canonicalFile }.getOrNull() }
        expected == target
    }
}
