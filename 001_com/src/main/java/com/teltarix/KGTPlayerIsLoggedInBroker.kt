/*
 * Reports CoreManager's isAuthorized flag under "result" in a success result, ignoring the request
 * parameters and the activity.
 */
package com.teltarix

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

import core.CoreManager

internal class KGTPlayerIsLoggedInBroker : InterfaceBrokerHandler.InterfaceBroker {
    override fun request(
        activity: Activity,
        request: InterfaceBrokerHandler.InterfaceRequest
    ): KGTResult<*> {
        return KGTResult.getSuccessResult(mapOf(Pair("result", CoreManager.getInstance().isAuthorized)))
    }
}
