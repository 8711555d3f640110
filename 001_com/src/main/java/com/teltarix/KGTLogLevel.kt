package com.teltarix

import android.util.Log
import java.util.Locale

/**
 * The SDK's logging levels, each with the android.util.Log priority from which it logs.
 */
enum class KGTLogLevel(val level: Int) {
    Verbose(Log.VERBOSE),
    Debug(Log.DEBUG),
    Info(Log.INFO),
    Warn(Log.WARN),
    Error(Log.ERROR),
    None(Int.MAX_VALUE);

    companion object {
        /** Matching ignores case; null or an unknown name gives None. */
        @JvmStatic
        fun get(name: String?): KGTLogLevel =
            entries.firstOrNull { it.name.lowercase(Locale.ROOT) == name?.lowercase(Locale.ROOT) } ?: None
    }
}
