/*
 * Typed getters over a ConfigStore map: appId, appSecret and appVersion read as an empty string
 * when absent or null, while market and serverInfo stay nullable.
 */
package config

import com.teltarix.ConfigStore
import server.ServerInfo

/**
 * The configuration that start runs with: what KGTConfig held, resolved.
 */
class ConfigContent(map: Map<String, Any?>) : ConfigStore(map) {

    val appId: String
        get() = get("appId") as String? ?: ""

    val appSecret: String
        get() = get("appSecret") as String? ?: ""

    val appVersion: String
        get() = get("appVersion") as String? ?: ""

    val market: String?
        get() = get("market") as String?

    val serverInfo: ServerInfo?
        get() = get("serverInfo") as ServerInfo?
}
