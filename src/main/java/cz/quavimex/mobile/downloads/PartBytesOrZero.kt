/*
 * Byte count of an existing part file, zero when absent or a directory.
 */
package cz.quavimex.mobile.downloads

import java.io.File

internal suspend fun partBytesOrZero(part: File): Long = if (part.isFile) part.length() else 0L
