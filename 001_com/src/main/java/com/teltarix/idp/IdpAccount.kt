package com.teltarix.idp

import com.teltarix.KGTIdpProfile.KGTIdpCode
import org.json.simple.JSONObject
import org.json.simple.JSONValue

/**
 * A player's account at an IdP: what the platform server logs the player in with.
 */
class IdpAccount(val idpCode: KGTIdpCode, val idpUserId: String, val idpAccessToken: String) {

    fun toJson(): String =
        JSONValue.toJSONString(mapOf("idpCode" to idpCode.code, "idpUserId" to idpUserId, "idpAccessToken" to idpAccessToken))

    companion object {
        @JvmStatic
        fun createGoogleAccount(idpUserId: String, idToken: String) = IdpAccount(KGTIdpCode.Google, idpUserId, idToken)

        /** Play Games gives a server auth code; the platform server finds the player from it. */
        @JvmStatic
        fun createGoogleGamesAccount(serverAuthCode: String) = IdpAccount(KGTIdpCode.GoogleGames, "", serverAuthCode)

        @JvmStatic
        fun fromJson(json: String?): IdpAccount? {
            val map = JSONValue.parse(json ?: return null) as? JSONObject ?: return null
            return IdpAccount(KGTIdpCode.getIdpCode(map["idpCode"] as String?), map["idpUserId"] as String, map["idpAccessToken"] as String)
        }
    }
}
