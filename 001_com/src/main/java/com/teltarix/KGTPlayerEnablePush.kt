/*
 * Forwards a push toggle to the core player, passing the option name lowercased with the ROOT
 * locale. It then hands the player's result to the callback on the main thread.
 */
package com.teltarix

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import core.CoreManager

/**
 * This method is internal use only.
 */
internal suspend fun enablePushInBackground(
    option: KGTPlayer.KGTPushOption,
    enable: Boolean,
    callback: KGTResultCallback<Void>
) {
    CoreManager.getInstance().player!!.let {
        it.enablePush(option.name.lowercase(Locale.ROOT), enable).also {
            withContext(Dispatchers.Main) {
                callback.onResult(it)
            }
        }
    }
}
