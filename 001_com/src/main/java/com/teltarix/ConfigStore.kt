/*
 * Keeps values in one string-keyed map that subclasses read through typed getters; set, put and
 * putAll all write to that map, so a later write to a key replaces the earlier one.
 */
package com.teltarix

import org.json.simple.JSONObject
import util.ParameterConverter
import java.io.Serializable

/**
 * A map of values behind the SDK's data classes.
 */
open class ConfigStore() : Serializable {

    /**
     * LinkedHashMap keeps insertion order, so toString lists the keys in the order they were first
     * put.
     */
    val contentObj: MutableMap<String, Any?> = LinkedHashMap()

    constructor(map: Map<String, Any?>) : this() {
        contentObj.putAll(map)
    }

    operator fun get(key: String): Any? = contentObj[key]

    operator fun set(key: String, value: Any?) {
        contentObj[key] = value
    }

    fun put(key: String, value: Any?) {
        contentObj[key] = value
    }

    fun putAll(map: Map<String, Any?>) {
        contentObj.putAll(map)
    }

    fun containsKey(key: String): Boolean = contentObj.containsKey(key)

    fun isEmpty(): Boolean = contentObj.isEmpty()

    fun getStringMap(key: String): Map<String, String> = ParameterConverter.toStringMap(get(key))

    /**
     * A value of another type throws ClassCastException; a missing key gives null.
     */
    fun getJsonObject(key: String): JSONObject? = get(key) as JSONObject?

    open fun getValue(key: String): String? = get(key) as String?

    override fun toString(): String = contentObj.toString()
}
