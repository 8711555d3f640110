/*
 * Sends messages to android.util.Log only when their priority reaches the level last set; until
 * setLoggingLevel runs, the level is None's Int.MAX_VALUE and nothing is logged.
 */
package com.teltarix

import android.util.Log

/**
 * android.util.Log under the level that the configuration sets: nothing is logged below it.
 */
object KGTLogger {
    @Volatile
    private var loggingLevel: Int = KGTLogLevel.None.level

    @JvmStatic
    fun setLoggingLevel(level: Int) {
        loggingLevel = level
    }

    @JvmStatic
    fun v(tag: String, msg: String) = log(Log.VERBOSE, tag, msg, null)

    @JvmStatic
    fun d(tag: String, msg: String) = log(Log.DEBUG, tag, msg, null)

    @JvmStatic
    fun i(tag: String, msg: String) = log(Log.INFO, tag, msg, null)

    @JvmStatic
    fun w(tag: String, msg: String) = log(Log.WARN, tag, msg, null)

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, throwable: Throwable? = null) = log(Log.ERROR, tag, msg, throwable)

    private fun log(priority: Int, tag: String, msg: String, throwable: Throwable?) {
        // With the level at Warn, d() (DEBUG) is dropped while w() and e() print; a throwable's
        // stack trace follows the message on a new line.
        if (priority < loggingLevel) return
        Log.println(priority, tag, if (throwable == null) msg else msg + "\n" + Log.getStackTraceString(throwable))
    }
}
