/*
 * Opens the my-page browser and blocks until its callback delivers a result. A MutexLock serves as
 * a one-shot handoff between the callback and the waiting request.
 */
package com.teltarix

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

import concurrent.MutexLock

import web.BrowserService

internal class KGTPlayerOpenMyPageBroker : InterfaceBrokerHandler.InterfaceBroker {
    override fun request(
        activity: Activity,
        request: InterfaceBrokerHandler.InterfaceRequest
    ): KGTResult<*> {
        val sync = MutexLock.createLock<KGTResult<*>>()

        BrowserService.openBrowserForMyPage(activity) {
            sync.content = it
            sync.unlock()
        }

        // The callback sets content before unlocking, so once this wait ends the result is
        // present.
        sync.lock()
        return sync.content!!
    }
}
