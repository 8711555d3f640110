/*
 * Logs each connect result, then hands it unchanged to the callback.
 */
package com.teltarix

internal fun notifyConnectResult(kgtResult: KGTResult<Void>, callback: KGTResultCallback<Void>) {
    KGTLogger.i("Player", "[connect]: callback: $kgtResult")
    callback.onResult(kgtResult)
}
