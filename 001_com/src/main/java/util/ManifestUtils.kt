package util

import android.content.Context
import android.content.pm.PackageManager

object ManifestUtils {
    /** Whether the app's manifest has this meta-data in its application element. */
    @JvmStatic
    fun checkMetaData(context: Context, name: String): Boolean = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.containsKey(name) == true
    } catch (e: Exception) {
        false
    }
}
