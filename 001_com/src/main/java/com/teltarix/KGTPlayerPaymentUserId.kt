/*
 * Reads the payment user ID from the core player and hands it to an optional callback on the main
 * thread.
 */
package com.teltarix

import core.CoreManager
import event.EventSender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun paymentUserIdBody(callback: KGTResultCallback<String>?) {
    // Throws NullPointerException when the core player is null.
    val result = CoreManager.getInstance().player!!.getPaymentUserId()
    withContext(Dispatchers.Main) {
        KGTLogger.i("Player", "[paymentUserId] callback: $result")
        callback?.onResult(result)
        EventSender.sendEvent("KGTPlayer", "paymentUserId", result)
    }
}
