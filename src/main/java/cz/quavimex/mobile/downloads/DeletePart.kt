/*
 * Deletes the part file, returning false when nothing was removed.
 */
package cz.quavimex.mobile.downloads

import java.io.File

internal suspend fun deletePart(part: File): Boolean = part.delete()
