/*
 * Unregisters the account through the auth layer, delivers the result on the main thread, then
 * sends an unregister event.
 */
package com.teltarix

import android.app.Activity
import auth.AuthManager
import event.EventSender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unregisterBody(activity: Activity, showUI: Boolean, callback: KGTResultCallback<Void>) {
    val result = AuthManager.unregister(activity, showUI)
    withContext(Dispatchers.Main) {
        KGTLogger.i("Player", "[unregister]: callback: $result")
        callback.onResult(result)
    }
    // Runs after the callback block completes, whatever the result.
    EventSender.sendEvent("KGTPlayer", "unregister", result)
}
