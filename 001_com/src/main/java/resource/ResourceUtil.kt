package resource

import android.content.Context

/**
 * Resources that the game defines by name (the SDK cannot name them in R).
 */
object ResourceUtil {
    /** The string, or "" when the game does not define it. */
    @JvmStatic
    fun getString(context: Context, name: String): String {
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) "" else context.getString(id)
    }

    /** The string array, or an empty one when the game does not define it. */
    @JvmStatic
    fun getStringArray(context: Context, name: String): Array<String?> {
        val id = context.resources.getIdentifier(name, "array", context.packageName)
        return if (id == 0) emptyArray() else context.resources.getStringArray(id).map { it }.toTypedArray()
    }
}
