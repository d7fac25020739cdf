package cz.quavimex.core.data

import kotlinx.serialization.Serializable

/**
 * The newest Android build of one variant; [apkUrl] is where its APK can be downloaded.
 */
@Serializable
data class AndroidRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
)
