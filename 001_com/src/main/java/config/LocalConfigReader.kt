package config

import android.content.Context
import com.kakao.sdk.common.model.ServerHosts
import server.ServerInfo

/**
 * Settings kept on the device that override the game's configuration: a market, a log level, a
 * server type, and the address of the platform servers (serverUrl, e.g. http://127.0.0.1:8080),
 * which points every server of ServerInfo, and Kakao's, at that host.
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

    /** Kakao's servers on the local server, when one is set. */
    @JvmStatic
    fun getLocalKakaoHosts(context: Context): ServerHosts? = read(context, "serverUrl")?.trimEnd('/')?.let { url ->
        val host = url.substringAfter("://")
        ServerHosts(kapi = host, kauth = host, apps = host, scheme = url.substringBefore("://"))
    }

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
