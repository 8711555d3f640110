package config

import android.content.Context
import server.ServerInfo

/**
 * Settings kept on the device that override the game's configuration: a market, a log level, a
 * server type, and the address of the platform servers (serverUrl, e.g. http://127.0.0.1:8080),
 * which points every server of ServerInfo at that host.
 */
object LocalConfigReader {
    const val PREFERENCE_NAME = "teltarix_local_config"

    private fun read(context: Context, key: String): String? =
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, null)

    @JvmStatic
    fun getLocalMarket(context: Context): String? = read(context, "market")

    @JvmStatic
    fun getLocalDebugLevel(context: Context): String? = read(context, "debugLevel")

    @JvmStatic
    fun getLocalServerType(context: Context): String? = read(context, "serverType")

    /** The given server info with its URLs on the local server, when one is set. */
    @JvmStatic
    fun applyLocalServer(context: Context, info: ServerInfo): ServerInfo {
        val url = read(context, "serverUrl")?.trimEnd('/') ?: return info
        return info.copy(
            infoDeskUrl = "$url/infodesk",
            sessionUrl = url.replaceFirst("http", "ws") + "/session",
            openApiUrl = "$url/openapi",
        )
    }
}
