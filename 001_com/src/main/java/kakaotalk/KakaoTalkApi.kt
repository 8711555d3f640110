/*
 * Declares KakaoTalk REST endpoints as a Retrofit interface and runs one at a time synchronously.
 * execute checks for a Kakao access token, then creates the interface from the Kakao SDK's OAuth
 * API factory. It lets the caller pick one endpoint and runs it on the current thread. The HTTP
 * outcome, or the exception, becomes a KGTResult.
 */
package kakaotalk

import com.google.gson.JsonObject
import com.kakao.sdk.auth.TokenManager
import com.kakao.sdk.auth.network.kapiWithOAuthNoLog
import com.kakao.sdk.network.ApiFactory
import com.kakao.sdk.talk.model.Friend
import com.teltarix.KGTResult
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** KakaoTalk's API, with the Kakao token of the player's login. */
interface KakaoTalkApi {
    /**
     * Gson maps the friends response's elements array onto this list.
     */
    class Friends(val elements: List<Friend>)

    @GET("v1/api/talk/profile")
    fun profile(): Call<JsonObject>

    @GET("v1/api/talk/friends")
    fun friends(): Call<Friends>

    /**
     * A form-encoded POST whose receiver_uuids and template_args carry JSON text built by the
     * caller.
     */
    @FormUrlEncoded
    @POST("v2/api/talk/message/send")
    fun send(@Field("receiver_uuids") receiverUuids: String, @Field("template_id") templateId: String?, @Field("template_args") templateArgs: String?): Call<JsonObject>

    @GET("v1/api/talk/channels/{id}")
    fun channel(@Path("id") channelId: Int): Call<JsonObject>

    @GET("v1/api/talk/message/setting")
    fun messageSetting(): Call<JsonObject>

    @FormUrlEncoded
    @POST("v1/api/talk/message/setting")
    fun setMessageSetting(@Field("allowed") allowed: Boolean): Call<JsonObject>

    companion object {
        /** Runs the call; 3002 without a Kakao login, the server's code when it refuses. */
        fun <T> execute(call: (KakaoTalkApi) -> Call<T>): KGTResult<T> {
            if (TokenManager.accessToken == null) return KGTResult.getResult(3002, "Not logged in with Kakao.")
            return try {
                // The call runs on the current thread, so Android requires callers to be off the
                // main thread.
                val response = call(ApiFactory.kapiWithOAuthNoLog.create(KakaoTalkApi::class.java)).execute()
                // A status outside 2xx answers that HTTP code with the error body's text, for
                // example 401 with Kakao's error JSON. A success may carry a null body.
                if (response.isSuccessful) KGTResult.getSuccessResult(response.body()) else KGTResult.getResult(response.code(), response.errorBody()?.string())
            } catch (e: Exception) {
                // Network and conversion failures become 4002 with the exception's text.
                KGTResult.getResult(4002, e.toString())
            }
        }
    }
}
