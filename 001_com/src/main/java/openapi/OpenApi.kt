package openapi

import com.teltarix.KGTLogger
import com.teltarix.KGTResult
import core.CoreManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import java.util.concurrent.TimeUnit

/**
 * The platform's HTTP APIs: a POST of JSON, answered with JSON. A status other than 200 is a
 * failure with that code and the message that the server gave.
 */
object OpenApi {
    private const val TAG = "OpenApi"

    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** A call of the open API server; a logged-in player's token and id go with it. */
    @JvmStatic
    fun requestOpenApi(uri: String, headers: Map<String, String>, params: Map<String, Any?>): KGTResult<String> {
        val core = CoreManager.getInstance()
        val all = LinkedHashMap(headers)
        if (core.isAuthorized) {
            all["accessToken"] = core.accessToken
            all["playerId"] = core.player?.playerId ?: ""
        }
        val base = core.configuration.serverInfo?.openApiUrl ?: return KGTResult.getResult(3001, "not started.")
        return post("$base/$uri", all, params)
    }

    /** A call of the open API server with the app's id and secret. */
    internal fun requestOpenApi(uri: String, params: Map<String, Any?>): KGTResult<String> =
        requestOpenApi(uri, appHeaders(), params)

    /** A call of the info desk with the app's id and secret. */
    internal fun requestInfoDesk(path: String, params: Map<String, Any?>): KGTResult<String> {
        val base = CoreManager.getInstance().configuration.serverInfo?.infoDeskUrl ?: return KGTResult.getResult(3001, "not started.")
        return post("$base/$path", appHeaders(), params)
    }

    private fun appHeaders(): Map<String, String> {
        val config = CoreManager.getInstance().configuration
        return mapOf("kgAppId" to config.appId, "appSecret" to config.appSecret)
    }

    internal fun post(url: String, headers: Map<String, String>, params: Map<String, Any?>): KGTResult<String> {
        return try {
            val builder = Request.Builder().url(url)
                .post(JSONValue.toJSONString(params).toRequestBody("application/json;charset=UTF-8".toMediaType()))
            headers.forEach { (k, v) -> builder.header(k, v) }
            client.newCall(builder.build()).execute().use { response ->
                val body = response.body?.string() ?: ""
                if (response.code == 200) {
                    KGTResult.getSuccessResult(body)
                } else {
                    val message = (runCatching { JSONValue.parse(body) }.getOrNull() as? JSONObject)?.get("message") as String?
                    KGTResult.getResult(response.code, message ?: body)
                }
            }
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            KGTResult.getResult(4002, e.toString())
        }
    }
}
