/*
 * Reads and writes single booleans and strings in a private SharedPreferences file that each call
 * names, so callers must pass the same preferenceName to see each other's values. Writes use
 * apply, which updates the in-memory values at once and saves to disk in the background. A missing
 * boolean reads as false and a missing string as null.
 */
package util

import android.content.Context

/** Values kept in the preference file that the caller names. */
object PreferenceUtils {
    @JvmStatic
    fun getBoolean(context: Context, key: String, preferenceName: String): Boolean =
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getBoolean(key, false)

    @JvmStatic
    fun setBoolean(context: Context, key: String, preferenceName: String, value: Boolean) {
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun getString(context: Context, key: String, preferenceName: String): String? =
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getString(key, null)

    @JvmStatic
    fun setString(context: Context, key: String, preferenceName: String, value: String) {
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    @JvmStatic
    fun removeKey(context: Context, key: String, preferenceName: String) {
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().remove(key).apply()
    }
}
