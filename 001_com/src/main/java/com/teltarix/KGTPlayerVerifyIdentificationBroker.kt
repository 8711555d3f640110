/*
 * Starts identification verification with the optional "type" string parameter. It blocks until
 * the callback supplies a result, which is returned unchanged.
 */
package com.teltarix

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

import concurrent.MutexLock

internal class KGTPlayerVerifyIdentificationBroker : InterfaceBrokerHandler.InterfaceBroker {
    override fun request(
        activity: Activity,
        request: InterfaceBrokerHandler.InterfaceRequest
    ): KGTResult<*> {
        val sync = MutexLock.createLock<KGTResult<*>>()

        KGTPlayer.verifyIdentification(activity, request.getParameter("type") as String?) {
            sync.content = it
            sync.unlock()
        }

        // The callback sets content before it unlocks, so this wait returns only once the result
        // is stored.
        sync.lock()
        return sync.content!!
    }
}
