/*
 * Creates missing parent directories; null when the path has no parent.
 */
package cz.quavimex.mobile.downloads

import java.io.File

internal suspend fun createParentDirs(part: File): Boolean? = part.parentFile?.mkdirs()
