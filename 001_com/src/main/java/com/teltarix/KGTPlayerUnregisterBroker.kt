/*
 * Unregisters the player through KGTPlayer.unregister and blocks on a MutexLock until the callback
 * hands back the result.
 */
package com.teltarix

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

import concurrent.MutexLock

internal class KGTPlayerUnregisterBroker : InterfaceBrokerHandler.InterfaceBroker {
    override fun request(
        activity: Activity,
        request: InterfaceBrokerHandler.InterfaceRequest
    ): KGTResult<*> {
        // A missing or null showUI parameter defaults to true.
        val showUI = request.getParameter("showUI") as Boolean? ?: true
        val sync = MutexLock.createLock<KGTResult<*>>()

        KGTPlayer.unregister(activity, showUI) {
            sync.content = it
            sync.unlock()
        }

        // Ends only after the callback stores content and unlocks.
        sync.lock()
        return sync.content!!
    }
}
