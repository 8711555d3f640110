/*
 * Fetches the payment user id from the core player and emits a "getPaymentUserId" event with the
 * raw result. It then converts that result: a success yields the id under "result", and a failure
 * is passed on through getResult.
 */
package com.teltarix

import event.EventSender

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

import core.CoreManager

internal class KGTPlayerPaymentUserIdBroker : InterfaceBrokerHandler.InterfaceBroker {
    override fun request(
        activity: Activity,
        request: InterfaceBrokerHandler.InterfaceRequest
    ): KGTResult<*> {
        CoreManager.getInstance().player?.getPaymentUserId()?.let {
            EventSender.sendEvent(KGTPlayer::class.java.simpleName, "getPaymentUserId", it)
            return (
                    if (it.isSuccess) {
                        // On success, a null id becomes an empty string.
                        KGTResult.getSuccessResult(mapOf(Pair("result", it.content ?: "")))
                    } else {
                        KGTResult.getResult<Void>(it)
                    }
                    )
        }

        // Reached when the player is null or getPaymentUserId returns null; both cases give code
        // 3002.
        return KGTResult.getResult<Void>(3002, "local player is null")
    }
}
