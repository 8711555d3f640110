/*
 * Logs out synchronously through AuthManager, then emits a "logout" event tagged with KGTPlayer's
 * simple class name and returns that same result.
 */
package com.teltarix

import event.EventSender

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

import auth.AuthManager

internal class KGTPlayerLogoutBroker : InterfaceBrokerHandler.InterfaceBroker {
    override fun request(
        activity: Activity,
        request: InterfaceBrokerHandler.InterfaceRequest
    ): KGTResult<*> {
        // A missing or null showUI parameter defaults to true.
        val showUI = request.getParameter("showUI") as Boolean? ?: true
        val result = AuthManager.logout(activity, showUI)

        EventSender.sendEvent(KGTPlayer::class.java.simpleName, "logout", result)
        return result
    }
}
