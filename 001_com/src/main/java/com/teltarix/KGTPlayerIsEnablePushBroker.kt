/*
 * Reads the optional "pushOption" string, maps it with KGTPushOption.get, and returns
 * KGTPlayer.isEnablePush for that option as "result" in a success result.
 */
package com.teltarix

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

internal class KGTPlayerIsEnablePushBroker : InterfaceBrokerHandler.InterfaceBroker {
    override fun request(
        activity: Activity,
        request: InterfaceBrokerHandler.InterfaceRequest
    ): KGTResult<*> {
        val pushOption = KGTPlayer.KGTPushOption.get(request.getParameter("pushOption") as String?)
        return KGTResult.getSuccessResult(mapOf(Pair("result", KGTPlayer.isEnablePush(pushOption))))
    }
}
