@file:JvmName("MobileUpdaterKt")

package cz.quavimex.mobile.update

import cz.quavimex.core.data.AndroidRelease
import cz.quavimex.core.update.updateAvailable

/** Rozhodnutí, zda nabídnout aktualizaci */
fun shouldOffer(
    installedVersionCode: Int,
    declinedVersionCode: Int,
    release: AndroidRelease?,
    manual: Boolean,
): Boolean = updateAvailable(installedVersionCode, release) &&
    (manual || release!!.versionCode > declinedVersionCode)
