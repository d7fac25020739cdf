package cz.quavimex.core.update

import cz.quavimex.core.data.AndroidRelease

/** True for a release newer than the installed build; false when there is no release. */
fun updateAvailable(installedVersionCode: Int, release: AndroidRelease?): Boolean =
    release != null && release.versionCode > installedVersionCode
