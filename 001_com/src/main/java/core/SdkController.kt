package core

import android.app.Activity
import auth.AuthManager
import com.teltarix.KGTAppInfo
import com.teltarix.KGTApplication
import com.teltarix.KGTResult
import config.LocalConfigReader
import openapi.OpenApi
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import push.OnlinePushSource
import util.ParameterConverter

/**
 * Starts the SDK: the configuration, the app's data from the info desk, the session, and the
 * automatic login of the player who was logged in before.
 */
object SdkController {
    /** What the info desk answered at start: options, notices, update status, features. */
    @Volatile
    internal var appData: Map<String, Any?> = emptyMap()

    @JvmStatic
    fun init(activity: Activity?) {
        CoreManager.getInstance().setActivity(activity)
    }

    @JvmStatic
    fun start(activity: Activity, appId: String): KGTResult<Void> {
        val core = CoreManager.getInstance()
        core.setActivity(activity)
        val config = KGTApplication.tempConfig
        val configResult = config.getConfiguration(activity, appId)
        val content = configResult.content ?: return KGTResult.getResult(configResult)
        content.put("serverInfo", LocalConfigReader.applyLocalServer(activity, config.getServerInfo()))
        core.configuration = content

        val info = OpenApi.requestInfoDesk("app", mapOf("appId" to content.appId, "appVersion" to content.appVersion, "market" to content.market, "os" to "android"))
        if (info.isNotSuccess) return KGTResult.getResult(info)
        appData = ParameterConverter.toObjectMap(info.content)

        connectSession()
        AuthManager.autoLogin(activity)
        return KGTResult.getSuccessResult()
    }

    /** The apps of the app group that initSDK was given, each with its service state. */
    @JvmStatic
    fun loadAppInfos(activity: Activity): KGTResult<List<KGTAppInfo>> {
        val config = KGTApplication.tempConfig
        val infoDesk = LocalConfigReader.applyLocalServer(activity, config.getServerInfo()).infoDeskUrl
        val params = mapOf("appGroupId" to config.getAppGroupId(), "appIds" to (config.getApps()?.keys?.toList() ?: emptyList()))
        val result = OpenApi.post("$infoDesk/appGroup", emptyMap(), params)
        if (result.isNotSuccess) return KGTResult.getResult(result)
        val apps = (JSONValue.parse(result.content) as JSONObject)["apps"] as JSONArray
        return KGTResult.getSuccessResult(apps.map { @Suppress("UNCHECKED_CAST") KGTAppInfo(ParameterConverter.toObjectMap(it) as Map<String, Any>) })
    }

    @JvmStatic
    fun pause(): KGTResult<Void> {
        OnlinePushSource.disconnect()
        CoreManager.getInstance().notifyState { it.onPause() }
        return KGTResult.getSuccessResult()
    }

    @JvmStatic
    fun resume(activity: Activity): KGTResult<Void> {
        CoreManager.getInstance().setActivity(activity)
        if (CoreManager.getInstance().configuration.serverInfo == null) {
            return KGTResult.getResult(3001, "'start' has not been called.")
        }
        connectSession()
        return KGTResult.getSuccessResult()
    }

    /** The session carries the app's id and, once logged in, the player's id and token. */
    internal fun connectSession() {
        val core = CoreManager.getInstance()
        val url = core.configuration.serverInfo?.sessionUrl ?: return
        val player = core.player?.let { "&playerId=${it.playerId}&accessToken=${core.accessToken}" } ?: ""
        OnlinePushSource.connect("$url?appId=${core.configuration.appId}$player")
    }
}
