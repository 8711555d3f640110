/*
 * Answers a push-setting request from the broker by reading its option and enable parameters and
 * passing them to the local player; with no local player it answers code 3002.
 */
package com.teltarix

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

import core.CoreManager

internal class KGTPlayerEnablePushBroker : InterfaceBrokerHandler.InterfaceBroker {
    override fun request(
        activity: Activity,
        request: InterfaceBrokerHandler.InterfaceRequest
    ): KGTResult<*> {
        val pushOption = request.getParameter("pushOption") as String?
        val enablePush = request.getParameter("enable") as Boolean
        // The option string is forwarded as is, with no lowercasing.
        return CoreManager.getInstance().player?.enablePush(pushOption, enablePush)
            ?: KGTResult.getResult<Void>(3002, "local player is null")
    }
}
