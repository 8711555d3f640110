package agreement

import android.content.Context
import core.CoreManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import openapi.OpenApi
import org.json.simple.JSONObject
import org.json.simple.JSONValue

/**
 * The user's agreements (terms, privacy, ...), kept on the device and sent to the server for the
 * logged-in player. The send flag tells whether the server has the agreements that are kept.
 */
object AgreementManager {
    private const val PREFERENCE_NAME = "teltarix_agreement"
    private const val KEY_AGREEMENT = "agreement"
    private const val KEY_SENT = "sent"

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun getAgreement(context: Context): Map<String, Boolean>? {
        val json = JSONValue.parse(preferences(context).getString(KEY_AGREEMENT, null) ?: return null) as JSONObject
        return (json as Map<*, *>).entries.associate { (k, v) -> k.toString() to (v == true) }
    }

    @JvmStatic
    fun setAgreement(context: Context, agreement: Map<String, Boolean>) {
        preferences(context).edit().putString(KEY_AGREEMENT, JSONValue.toJSONString(agreement)).commit()
    }

    /** Cleared (false), the agreements are sent at once while a player is logged in, else at the next login. */
    @JvmStatic
    fun setSendFlag(context: Context, sent: Boolean) {
        preferences(context).edit().putBoolean(KEY_SENT, sent).commit()
        if (!sent) CoroutineScope(Dispatchers.IO).launch { sendIfNeeded(context) }
    }

    /** Sends the kept agreements when the server does not have them and a player is logged in. */
    @JvmStatic
    fun sendIfNeeded(context: Context) {
        if (CoreManager.getInstance().isNotAuthorized || preferences(context).getBoolean(KEY_SENT, true)) return
        val agreement = getAgreement(context) ?: return
        if (OpenApi.requestOpenApi("v5/player/agreement", mapOf("agreement" to agreement)).isSuccess) {
            preferences(context).edit().putBoolean(KEY_SENT, true).commit()
            CoreManager.getInstance().player?.put("agreement", agreement.mapValues { it.value.toString() })
        }
    }
}
