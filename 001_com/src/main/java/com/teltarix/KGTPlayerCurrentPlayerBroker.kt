/*
 * Returns the current player's contentObj under "result" in a success result; with no current
 * player the value is null, and the result is still a success.
 */
package com.teltarix

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

internal class KGTPlayerCurrentPlayerBroker : InterfaceBrokerHandler.InterfaceBroker {
    override fun request(
        activity: Activity,
        request: InterfaceBrokerHandler.InterfaceRequest
    ): KGTResult<*> {

        return KGTResult.getSuccessResult(mapOf(Pair("result", KGTPlayer.currentPlayer?.contentObj)))
    }
}
