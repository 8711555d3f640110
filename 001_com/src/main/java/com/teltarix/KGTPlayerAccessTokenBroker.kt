/*
 * Answers a broker request at once by wrapping KGTPlayer.accessToken under the key "result" in a
 * success result; the request itself is not read.
 */
package com.teltarix

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

internal class KGTPlayerAccessTokenBroker : InterfaceBrokerHandler.InterfaceBroker {
    override fun request(
        activity: Activity,
        request: InterfaceBrokerHandler.InterfaceRequest
    ): KGTResult<*> {
        return KGTResult.getSuccessResult(mapOf(Pair("result", KGTPlayer.accessToken)))
    }
}
