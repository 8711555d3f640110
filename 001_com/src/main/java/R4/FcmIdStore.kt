package R4

import android.content.Context
import core.CoreManager
import openapi.OpenApi

/**
 * The device's Firebase push token, kept and sent to the server for the logged-in player.
 */
object FcmIdStore {
    private const val PREFERENCE_NAME = "teltarix_push"
    private const val KEY_TOKEN = "fcmiid"
    private const val KEY_SENT = "sent"

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun saveFCMIID(context: Context, token: String) {
        preferences(context).edit().putString(KEY_TOKEN, token).putBoolean(KEY_SENT, false).commit()
        sendIfNeeded(context)
    }

    /** Sends the kept token when the server does not have it and a player is logged in. */
    @JvmStatic
    fun sendIfNeeded(context: Context) {
        if (CoreManager.getInstance().isNotAuthorized || preferences(context).getBoolean(KEY_SENT, true)) return
        val token = preferences(context).getString(KEY_TOKEN, null) ?: return
        if (OpenApi.requestOpenApi("v5/player/pushToken", mapOf("pushToken" to token)).isSuccess) {
            preferences(context).edit().putBoolean(KEY_SENT, true).commit()
        }
    }
}
