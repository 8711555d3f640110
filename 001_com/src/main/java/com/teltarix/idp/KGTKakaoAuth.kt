/*
 * Logs a player in through Kakao with two HTTP calls: a token request to the kauth host, then
 * /v2/user/me on the kapi host, whose id becomes the IdpAccount's user id. Both calls read
 * KakaoSdk.hosts and KakaoSdk.appKey, which KakaoSdk.init in initialize sets, so initialize has to
 * run first. A token Kakao accepts is stored in TokenManager; logout and unregister clear it, and
 * getAccessToken reads it. checkAuth sends a saved token through the same /v2/user/me call. A
 * failed request, or a non-200 answer, becomes null inside request and then error 4010.
 */
package com.teltarix.idp

import android.app.Activity
import com.kakao.sdk.auth.TokenManager
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ServerHosts
import com.teltarix.KGTIdpProfile
import com.teltarix.KGTKakaoProfile
import com.teltarix.KGTLogger
import com.teltarix.KGTResult
import config.LocalConfigReader
import core.CoreManager
import okhttp3.FormBody
import okhttp3.Request
import openapi.OpenApi
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import resource.ResourceUtil

/**
 * Login with Kakao: the Kakao account logged in on the device gets a token from Kakao's auth server;
 * the Kakao API's answer for that token gives the user's id. The token is what the KakaoTalk calls
 * use (TokenManager).
 */
internal class KGTKakaoAuth : IdpAuthExHandler(), IdpAuthHandler {
    companion object {
        private const val TAG = "KGTKakaoAuth"
    }

    override fun initialize(activity: Activity): KGTResult<Void> {
        val appKey = ResourceUtil.getString(activity, "kakao_app_key")
        // An empty key returns 3000 before KakaoSdk.init runs.
        if (appKey.isEmpty()) return KGTResult.getResult(3000, "kakao_app_key is not defined in res/values/kakao_game_sdk_kakao_auth.xml")
        // Without a local serverUrl, Kakao's default hosts are used.
        KakaoSdk.init(activity, appKey, LocalConfigReader.getLocalKakaoHosts(activity) ?: ServerHosts())
        return KGTResult.getSuccessResult()
    }

    override fun idpLogin(activity: Activity, params: String?, requestId: Int): KGTResult<IdpAccount> {
        val hosts = KakaoSdk.hosts
        val body = FormBody.Builder().add("grant_type", "authorization_code").add("client_id", KakaoSdk.appKey).build()
        // The form carries only the grant type and client id; a failed call or an answer without
        // access_token gives 4010.
        val token = request(Request.Builder().url("${hosts.scheme}://${hosts.kauth}/oauth/token").post(body).build())
            ?.get("access_token") as String? ?: return KGTResult.getResult(4010, "Kakao login failed.")
        return account(token)
    }

    /** The saved account, when its token is still the user's. */
    override fun checkAuth(activity: Activity, account: IdpAccount?, requestId: Int): KGTResult<IdpAccount> {
        // With no saved account there is nothing to check, so the result is 4010 with no message.
        account ?: return KGTResult.getResult(4010)
        val checked = account(account.idpAccessToken)
        // The saved token counts only when Kakao still reports the same user id; a failed lookup
        // (null content) or a different id both give 4010.
        return if (checked.content?.idpUserId == account.idpUserId) checked else KGTResult.getResult(4010, "the Kakao token has expired.")
    }

    private fun account(token: String): KGTResult<IdpAccount> {
        val hosts = KakaoSdk.hosts
        val me = request(Request.Builder().url("${hosts.scheme}://${hosts.kapi}/v2/user/me").header("Authorization", "Bearer $token").build())
            ?: return KGTResult.getResult(4010, "the Kakao token was refused.")
        // The token reaches TokenManager only after Kakao has answered with the user.
        TokenManager.accessToken = token
        return KGTResult.getSuccessResult(IdpAccount(KGTIdpProfile.KGTIdpCode.Kakao, me["id"].toString(), token))
    }

    /**
     * An answer other than HTTP 200, a body that is not a JSON object, or any exception gives
     * null.
     */
    private fun request(request: Request): JSONObject? = try {
        OpenApi.client.newCall(request).execute().use { if (it.code == 200) JSONValue.parse(it.body!!.string()) as JSONObject else null }
    } catch (e: Exception) {
        KGTLogger.e(TAG, e.toString(), e)
        null
    }

    override fun logout(): KGTResult<Void> {
        TokenManager.accessToken = null
        return KGTResult.getSuccessResult()
    }

    override fun unregister(): KGTResult<Void> = logout()

    override fun getAccessToken(activity: Activity): String = TokenManager.accessToken ?: ""

    override fun getLocalIdpProfile(): KGTIdpProfile? {
        // Built from the session's saved account, not from Kakao; null when CoreManager holds no
        // authData.
        val account = CoreManager.getInstance().authData ?: return null
        return KGTKakaoProfile(mutableMapOf("idpCode" to "Kakao", "idpUserId" to account.idpUserId, "idpAccessToken" to account.idpAccessToken))
    }
}
