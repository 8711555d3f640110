package O4

import com.teltarix.ConfigStore
import com.teltarix.KGTResult
import openapi.OpenApi
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import util.ParameterConverter

/**
 * The logged-in player as the platform server gave it at login, kept up to date by the calls that
 * change it on the server.
 */
class PlayerInfo(content: Map<String, Any?>) : ConfigStore(content) {

    val playerId: String
        get() = get("playerId") as String? ?: ""

    val pushOptions: Map<String, Any?>
        get() = ParameterConverter.toObjectMap(get("pushOptions"))

    val agreement: Map<String, String>?
        get() = if (containsKey("agreement")) ParameterConverter.toStringMap(get("agreement")) else null

    /** Turns a push option (player, night) on or off at the server, then here. */
    fun enablePush(option: String?, enable: Boolean): KGTResult<Void> {
        val result = request("v5/player/push/option", mapOf("option" to option, "enable" to enable))
        if (result.isNotSuccess) return KGTResult.getResult(result)
        put("pushOptions", pushOptions + (option to enable))
        return KGTResult.getSuccessResult()
    }

    /** Saves the game's properties of this player at the server; they come back in info.data.customProperty. */
    @Suppress("UNCHECKED_CAST")
    fun saveCustomProperties(properties: Map<String, String>): KGTResult<Void> {
        val result = request("v5/player/customProperty", mapOf("customProperty" to properties))
        if (result.isNotSuccess) return KGTResult.getResult(result)
        val info = getJsonObject("info") ?: JSONObject()
        val data = info["data"] as? JSONObject ?: JSONObject()
        data["customProperty"] = JSONObject(properties)
        info["data"] = data
        put("info", info)
        return KGTResult.getSuccessResult()
    }

    /** The id that the store's payments of this player are made under. */
    fun getPaymentUserId(): KGTResult<String> {
        val result = request("v5/player/paymentUserId", emptyMap())
        if (result.isNotSuccess) return KGTResult.getResult(result)
        return KGTResult.getSuccessResult((JSONValue.parse(result.content) as JSONObject)["paymentUserId"] as String?)
    }

    private fun request(uri: String, params: Map<String, Any?>): KGTResult<String> =
        OpenApi.requestOpenApi(uri, params)

    companion object {
        private const val serialVersionUID = 1L
    }
}
