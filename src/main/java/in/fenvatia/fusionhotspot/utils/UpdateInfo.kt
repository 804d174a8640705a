/*
 * Release metadata: versions, minimum supported code, APK location and checksum, notes and force
 * flag.
 */
package `in`.fenvatia.fusionhotspot.utils

data class UpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minVersionCode: Int,
    val apkUrl: String,
    val apkSha256: String,
    val releaseNotes: String,
    val forceUpdate: Boolean
)
