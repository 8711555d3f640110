/*
 * Turns the callback-based KGTPlayer.connect into a blocking broker call. The callback stores its
 * result in a MutexLock and unlocks it, and request waits on that lock before returning the stored
 * result.
 */
package com.teltarix

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

import concurrent.MutexLock

internal class KGTPlayerConnectBroker : InterfaceBrokerHandler.InterfaceBroker {
    override fun request(
        activity: Activity,
        request: InterfaceBrokerHandler.InterfaceRequest
    ): KGTResult<*> {
        val sync = MutexLock.createLock<KGTResult<*>>()

        val idpCode = request.getParameter("idpCode") as String?
        if (!idpCode.isNullOrEmpty()) {
            KGTPlayer.connect(activity, KGTIdpProfile.KGTIdpCode.getIdpCode(idpCode)) {
                sync.content = it
                sync.unlock()
            }
        } else {
            KGTPlayer.connect(activity) {
                sync.content = it
                sync.unlock()
            }
        }

        // Waits until a callback has stored content and unlocked, which is why content!! below
        // finds it set.
        sync.lock()
        return sync.content!!
    }
}
