/*
 * Holds app info built from a configuration map. It copies the entries of the map's dataMap into
 * itself and derives a service-availability flag from any notices. The getters fall back to an
 * empty string, or to true, when their key is missing.
 */
package com.teltarix

import org.json.simple.JSONObject

import notice.NoticeParser

class KGTAppInfo(m: Map<String, Any>) :
    ConfigStore(m) {

    override fun getValue(key: String): String {
        // A missing or non-string value yields an empty string instead of null.
        return get(key) as? String ?: ""
    }

    /**
     * Access to application info.
     */
    fun getAppId(): String? {
        return if (containsKey(KEY_APP_ID)) get(KEY_APP_ID) as String? else ""
    }

    /**
     * Access to application info.
     */
    fun getDisplayName(): String? {
        return if (containsKey(KEY_DISPLAY_NAME)) get(KEY_DISPLAY_NAME) as String? else ""
    }

    /**
     * Access to application info.
     */
    fun isServiceAvailable(): Boolean {
        return if (containsKey(KEY_SERVICE_STATUS)) get(KEY_SERVICE_STATUS) as Boolean else true
    }

    companion object {
        const val KEY_APP_ID: String = "appId"

        const val KEY_DISPLAY_NAME: String = "displayName"

        const val KEY_SERVICE_STATUS = "isServiceAvailable"
    }

    init {
        // copy dataMap into this app info.
        val dataMap: JSONObject? = m.get("dataMap") as JSONObject?
        if (dataMap != null) {
            @Suppress("UNCHECKED_CAST") putAll(dataMap as Map<String, Any?>)
        }

        // Availability starts as true and stays true when there is no notices key or the parser
        // returns null. For example, notices containing one entry whose noticeType is
        // "maintenance" set the flag to false, and the loop stops at the first such entry.
        put(KEY_SERVICE_STATUS, true)
        if (m.containsKey("notices")) {
            val noticeParser = NoticeParser(contentObj)
            val notices = noticeParser.notices
            if (notices != null) {
                var isServiceAvailable = true
                if (!notices.isEmpty()) {
                    for (notice in notices) {
                        if ("maintenance" == notice["noticeType"]) {
                            isServiceAvailable = false
                            break
                        }
                    }
                }
                put(KEY_SERVICE_STATUS, isServiceAvailable)
            }
        }
    }
}
