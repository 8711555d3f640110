package com.teltarix.broker

import android.app.Activity
import com.teltarix.ConfigStore
import com.teltarix.KGTLogger
import com.teltarix.KGTResult
import org.json.simple.JSONValue
import util.ParameterConverter
import java.util.concurrent.ConcurrentHashMap

/**
 * The bridge between a game's engine and the SDK: each job registers a broker under a name such as
 * "Player.login", and the engine sends requests to it as JSON.
 */
object InterfaceBrokerHandler {
    private const val TAG = "InterfaceBroker"

    private val brokers = ConcurrentHashMap<String, InterfaceBroker>()

    interface InterfaceBroker {
        fun request(activity: Activity, request: InterfaceRequest): KGTResult<*>
    }

    class InterfaceRequest(val uri: String, private val params: Map<String, Any?>) {
        @Suppress("UNCHECKED_CAST")
        fun <T> getParameter(key: String): T = params[key] as T
    }

    @JvmStatic
    fun registerInterfaceBroker(name: String, broker: InterfaceBroker) {
        brokers[name] = broker
    }

    /**
     * The engine's entry: a request such as {"uri": "Player.login", "params": {...}} runs its broker
     * on the caller's thread, and the broker's KGTResult is answered as
     * {"code": ..., "message": ..., "content": ...}.
     */
    @JvmStatic
    fun request(activity: Activity, json: String): String {
        val result: KGTResult<*> = try {
            val request = ParameterConverter.toObjectMap(json)
            val uri = request["uri"] as String?
            val broker = uri?.let { brokers[it] }
            if (broker == null) {
                KGTResult.getResult<Void>(4000, "no broker is registered for '$uri'.")
            } else {
                broker.request(activity, InterfaceRequest(uri, ParameterConverter.toObjectMap(request["params"])))
            }
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            KGTResult.getResult<Void>(4001, e.toString())
        }
        return JSONValue.toJSONString(mapOf("code" to result.code, "message" to result.message, "content" to toJsonValue(result.content)))
    }

    private fun toJsonValue(value: Any?): Any? = when (value) {
        null, is String, is Number, is Boolean -> value
        is ConfigStore -> toJsonValue(value.contentObj)
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toJsonValue(v) }
        is Iterable<*> -> value.map { toJsonValue(it) }
        is Array<*> -> value.map { toJsonValue(it) }
        is Enum<*> -> value.name
        else -> value.toString()
    }
}
