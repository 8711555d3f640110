/*
 * Converts the "properties" parameter to a string map with ParameterConverter and saves it on the
 * core player, returning the save result unchanged.
 */
package com.teltarix

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

import core.CoreManager

import util.ParameterConverter

internal class KGTPlayerSetCustomPropertiesBroker : InterfaceBrokerHandler.InterfaceBroker {
    override fun request(
        activity: Activity,
        request: InterfaceBrokerHandler.InterfaceRequest
    ): KGTResult<*> {
        val properties = ParameterConverter.toStringMap(request.getParameter("properties"))
        // With no core player, no save is attempted and code 3002 is returned instead.
        return CoreManager.getInstance().player?.saveCustomProperties(properties)
            ?: KGTResult.getResult<Void>(
                3002,
                "local player is null"
            )
    }
}
