/*
 * Logs the player out through the auth layer and passes the result to the callback on the main
 * thread.
 */
package com.teltarix

import android.app.Activity
import auth.AuthManager
import event.EventSender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logoutBody(activity: Activity, showUI: Boolean, callback: KGTResultCallback<Void>) {
    val result = AuthManager.logout(activity, showUI)
    withContext(Dispatchers.Main) {
        KGTLogger.i("Player", "[logout]: callback: $result")
        callback.onResult(result)
    }
    // The event is sent only after the callback block has completed.
    EventSender.sendEvent("KGTPlayer", "logout", result)
}
