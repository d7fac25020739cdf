/*
 * Moves the part onto the final path; result reflects only the rename.
 */
package cz.quavimex.mobile.downloads

import java.io.File

internal suspend fun moveToFinal(
    finalFile: File,
    part: File,
): Boolean {
    finalFile.delete()
    return part.renameTo(finalFile)
}
