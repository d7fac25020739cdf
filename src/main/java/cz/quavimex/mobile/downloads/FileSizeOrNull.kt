/*
 * Byte length of a regular file, otherwise null, including null input.
 */
package cz.quavimex.mobile.downloads

import java.io.File

internal suspend fun fileSizeOrNull(file: File?): Long? = file?.takeIf { it.isFile }?.length()
