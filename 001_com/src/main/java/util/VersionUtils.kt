package util

import android.content.Context

object VersionUtils {
    /** The app's versionName, or "" when the package manager does not know it. */
    @JvmStatic
    fun getVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }
}
