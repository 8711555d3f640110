/*
 * Holds app settings as a key-value store under fixed string keys and turns them into a ready
 * configuration. The setters and setAppInfo variants write values and skip null arguments, so
 * values already stored stay in place. getConfiguration is the read path. It picks the app id and
 * secret from the apps map, fills in the version from the package, applies local overrides for
 * market, log level and server type, and returns a copy of the stored content. A server type is
 * always stored together with the ServerInfo that getServerInfoByType derives from it, so the two
 * keys stay consistent.
 */
package com.teltarix

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.widget.Toast
import config.ConfigContent
import config.LocalConfigReader
import server.ServerInfo
import util.VersionUtils
import java.util.LinkedHashMap

class KGTConfig : ConfigStore() {

    /**
     * Returns result code 4000 when no secret can be found for the app id, and 4001 with the
     * exception text when any step throws. When the apps map is non-empty and no app id is set,
     * selectedAppId is used, or the first entry's key if selectedAppId is empty. For example, apps
     * {"a":"s1","b":"s2"} with no app id and selectedAppId "" stores app id "a" and secret "s1".
     */
    internal fun getConfiguration(
        activity: Activity,
        selectedAppId: String = "",
    ): KGTResult<ConfigContent> {
        val context: Context = activity.applicationContext
        try {
            if (getApps()?.isNotEmpty() == true) {
                // getAppId returns "" when the key is absent, so an unset id takes the else
                // branch.
                if (!getAppId().isNullOrEmpty()) {
                    if (getApps()?.get(getAppId()).isNullOrEmpty()) {
                        return KGTResult.getResult(4000)
                    }
                    setAppSecret(getApps()?.get(getAppId()))
                } else {
                    val currentAppId = if (selectedAppId.isNullOrEmpty()) {
                        // first() cannot throw on an empty map here, because the outer check
                        // requires at least one entry.
                        getApps()?.entries?.first()?.key
                    } else {
                        selectedAppId
                    }
                    setAppId(currentAppId)
                    setAppSecret(getApps()?.get(getAppId()))
                    if (getAppSecret().isNullOrEmpty()) {
                        return KGTResult.getResult(4000)
                    }
                }
            }

            // Reads the version name from the package only when no non-empty version was set
            // through setAppInfo.
            if (getAppVersion().isNullOrEmpty()) {
                setAppVersion(VersionUtils.getVersionName(context))
            }

            // Locally stored overrides take precedence and are announced with a toast
            val localMarket = LocalConfigReader.getLocalMarket(context)
            var showToast = !localMarket.isNullOrEmpty()
            // Precedence is local market, then the stored market unless it is empty, then
            // "googlePlay". With no local value and a stored "" the market becomes "googlePlay".
            setMarket(localMarket ?: getMarket()?.ifEmpty { null } ?: "googlePlay")

            val localDebugLevel = LocalConfigReader.getLocalDebugLevel(context)
            if (!localDebugLevel.isNullOrEmpty()) {
                setLogLevel(localDebugLevel)
                // The local level is stored and is also applied to the logger at once, because
                // setLogLevel only stores the value.
                KGTLogger.setLoggingLevel(KGTLogLevel.get(localDebugLevel).level)
                showToast = true
            }

            val localServerType = LocalConfigReader.getLocalServerType(context)
            if (!localServerType.isNullOrEmpty()) {
                // setServerType also recomputes serverInfo, so the endpoints follow the local
                // override.
                setServerType(localServerType)
                showToast = true
            }

            // A local market alone also triggers the toast, but only server type and debug level
            // appear in the message; unset values print as "null". runOnUiThread keeps the Toast
            // on the main thread.
            if (showToast) {
                val msg = "ServerType(${localServerType}) DebugLevel(${localDebugLevel})"
                activity.runOnUiThread {
                    val toast = Toast.makeText(activity, "DynamicConfiguration\n${msg}", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0)
                    toast.show()
                }
            }

            // The LinkedHashMap copy is shallow, so later puts on this store do not change the
            // returned content.
            return KGTResult.getSuccessResult(ConfigContent(LinkedHashMap(contentObj)))
        } catch (e: Exception) {
            return KGTResult.getResult(4001, e.toString())
        }
    }

    /**
     * The server type is stored as the lowercase enum name, together with its ServerInfo.
     */
    fun setAppInfo(
        appId: String?,
        appSecret: String?,
        appVersion: String?,
        market: String?,
        serverType: KGTServerType?,
        logLevel: KGTLogLevel?,
    ) {
        appId?.let { setAppId(it) }
        appSecret?.let { setAppSecret(it) }
        appVersion?.let { setAppVersion(it) }
        market?.let { setMarket(it) }
        serverType?.let {
            put("serverType", it.name.lowercase())
            put("serverInfo", getServerInfoByType(serverType.name.lowercase()))
        }
        logLevel?.let { setLogLevel(it.name.lowercase()) }
    }

    /**
     * Same as the overload above, and also stores the theme as its lowercase name.
     */
    fun setAppInfo(
        appId: String?,
        appSecret: String?,
        appVersion: String?,
        market: String?,
        serverType: KGTServerType?,
        logLevel: KGTLogLevel?,
        theme: KGTTheme?,
    ) {
        appId?.let { setAppId(it) }
        appSecret?.let { setAppSecret(it) }
        appVersion?.let { setAppVersion(it) }
        market?.let { setMarket(it) }
        serverType?.let {
            put("serverType", it.name.lowercase())
            put("serverInfo", getServerInfoByType(serverType.name.lowercase()))
        }
        logLevel?.let { setLogLevel(it.name.lowercase()) }
        theme?.let { put("theme", it.name.lowercase()) }
    }

    /**
     * Stores a group id and an apps map instead of a single id and secret, and getConfiguration
     * later picks the app id and secret from that map.
     */
    fun setAppGroupInfos(
        appGroupId: String?,
        apps: Map<String, String>?,
        appVersion: String?,
        market: String?,
        serverType: KGTServerType?,
        logLevel: KGTLogLevel?,
        theme: KGTTheme?,
    ) {
        appGroupId?.let { put("appGroupId", it) }
        apps?.let { put("apps", it) }
        appVersion?.let { setAppVersion(it) }
        market?.let { setMarket(it) }
        serverType?.let {
            put("serverType", it.name.lowercase())
            put("serverInfo", getServerInfoByType(serverType.name.lowercase()))
        }
        logLevel?.let { setLogLevel(it.name.lowercase()) }
        theme?.let { put("theme", it.name.lowercase()) }
    }

    /**
     * Returns "" when the key is absent; this empty-string default applies to the other String
     * getters as well.
     */
    fun getAppGroupId(): String? {
        return if (containsKey("appGroupId")) get("appGroupId") as String? else ""
    }

    fun getAppId(): String? {
        return if (containsKey("appId")) get("appId") as String? else ""
    }

    fun getAppSecret(): String? {
        return if (containsKey("appSecret")) get("appSecret") as String? else ""
    }

    fun getAppVersion(): String? {
        return if (containsKey("appVersion")) get("appVersion") as String? else ""
    }

    /**
     * Returns null rather than an empty map when no apps were stored.
     */
    fun getApps(): Map<String, String>? {
        return if (containsKey("apps")) getStringMap("apps") else null
    }

    fun getLogLevel(): KGTLogLevel {
        return if (containsKey("logLevel")) KGTLogLevel.get(get("logLevel") as String?) else KGTLogLevel.None
    }

    fun getMarket(): String? {
        return if (containsKey("market")) get("market") as String? else ""
    }

    /**
     * Falls back to the live endpoints when the key is absent or holds null.
     */
    internal fun getServerInfo(): ServerInfo {
        return if (containsKey("serverInfo")) {
            get("serverInfo") as ServerInfo? ?: getServerInfoByType("Live".lowercase())
        } else {
            getServerInfoByType("Live".lowercase())
        }
    }

    /**
     * Matches after lowercasing, and null counts as "live". Only "alpha" and "sandbox" are exact
     * matches. Any value containing "qa" maps to the qa endpoints, and everything else maps to
     * live. In both of those, "global" in the value selects the *_global type name. For example,
     * "QA_Global" becomes "qa_global", which uses the same endpoints as "qa".
     */
    internal fun getServerInfoByType(type: String?): ServerInfo {
        val serverType = (type?.lowercase() ?: "live")
        return when {
            serverType == "alpha" -> {
                ServerInfo(
                    serverType = "alpha",
                    infoDeskUrl = "https://alpha-infodesk-zinny3.dev.example",
                    sessionUrl = "wss://alpha-session-zinny3.dev.example",
                    openApiUrl = "https://alpha-openapi-zinny3.dev.example",
                )
            }
            serverType == "sandbox" -> {
                ServerInfo(
                    serverType = "sandbox",
                    infoDeskUrl = "https://sb-infodesk-zinny3.dev.example",
                    sessionUrl = "wss://sb-session-zinny3.dev.example",
                    openApiUrl = "https://sb-openapi-zinny3.dev.example",
                )
            }
            serverType.contains("qa") -> {
                ServerInfo(
                    serverType = if (serverType.contains("global")) "qa_global" else "qa",
                    infoDeskUrl = "https://qa-gc-infodesk-zinny3.service.example",
                    sessionUrl = "wss://qa-gc-session-zinny3.service.example",
                    openApiUrl = "https://qa-gc-openapi-zinny3.service.example",
                )
            }
            else -> {
                ServerInfo(
                    serverType = if (serverType.contains("global")) "live_global" else "live",
                    infoDeskUrl = "https://gc-infodesk-zinny3.service.example",
                    sessionUrl = "wss://gc-session-zinny3.service.example",
                    openApiUrl = "https://gc-openapi-zinny3.service.example",
                )
            }
        }
    }

    /**
     * Returns Live when no server type was stored.
     */
    fun getServerType(): KGTServerType {
        return if (containsKey("serverType")) KGTServerType.get(get("serverType") as String?) else KGTServerType.Live
    }

    fun setAppId(appId: String?) {
        appId?.let { put("appId", it) }
    }

    fun setAppSecret(appSecret: String?) {
        appSecret?.let { put("appSecret", it) }
    }

    fun setAppVersion(appVersion: String?) {
        appVersion?.let { put("appVersion", it) }
    }

    /**
     * Stores only the level name; the logger is not updated here.
     */
    fun setLogLevel(level: String) {
        put("logLevel", level)
    }

    fun setMarket(market: String?) {
        market?.let { put("market", it) }
    }

    /**
     * Stores the type string as given, while the ServerInfo is derived from its lowercase form.
     */
    fun setServerType(type: String) {
        put("serverType", type)
        put("serverInfo", getServerInfoByType(type))
    }

}
