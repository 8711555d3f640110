package com.kakao.sdk.friend.core.request

import com.kakao.sdk.friend.core.model.PickerChatFilter
import com.kakao.sdk.friend.core.model.PickerFriendFilter
import com.kakao.sdk.friend.core.network.FriendApi
import com.kakao.sdk.friend.core.network.UserScopeApi
import com.kakao.sdk.friend.core.network.model.PickerChats
import com.kakao.sdk.friend.core.network.model.PickerUsers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The end of a picker's request: its data, or the error. */
interface RequestCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(error: Throwable)
}

/** A Kakao API request that the server refused. */
class KakaoApiError(val statusCode: Int, message: String) : RuntimeException(message)

/**
 * The picker's requests of the Kakao API. A request's answer is kept (pendingResponse) until it is
 * handed on, and isCompleted tells that the last request has ended.
 */
class PickerRequester(var friendApi: FriendApi, var scopesApi: UserScopeApi) {
    @Volatile
    var pendingResponse: Any? = null

    @Volatile
    var isCompleted: Boolean = false

    private fun <T> enqueue(call: Call<T>, callback: RequestCallback<T>) = call.enqueue(ApiEnqueueCallback(this, callback))

    /** The user, the friends that the filters let through, and whether all profiles may be shown (the "friends" scope). */
    fun load(friendFilter: PickerFriendFilter?, countryCodeFilters: List<String>?, callback: RequestCallback<PickerUsers>) {
        pendingResponse = null
        isCompleted = false
        val wrapper = RequestCallbackWrapper(callback, this)
        enqueue(friendApi.me(), step(wrapper) { me ->
            enqueue(friendApi.friends(friendFilter?.name?.lowercase(), countryCodeFilters?.joinToString(",")), step(wrapper) { friends ->
                enqueue(scopesApi.scopes(me.id), step(wrapper) { scopes ->
                    val displayAll = scopes.scopes.orEmpty().any { it.id == "friends" && it.agreed }
                    wrapper.onSuccess(PickerUsers(displayAll, me, friends))
                })
            })
        })
    }

    fun loadChat(chatFilters: List<PickerChatFilter>, callback: RequestCallback<PickerChats>) {
        pendingResponse = null
        isCompleted = false
        enqueue(friendApi.chats(chatFilters.joinToString(",") { it.name.lowercase() }), RequestCallbackWrapper(callback, this))
    }

    private fun <T> step(wrapper: RequestCallback<*>, next: (T) -> Unit) = object : RequestCallback<T> {
        override fun onSuccess(result: T) = next(result)
        override fun onFailure(error: Throwable) = wrapper.onFailure(error)
    }
}

/** Keeps a request's answer on the requester, marks it complete, and hands it on. */
class RequestCallbackWrapper<T>(private val callback: RequestCallback<T>, private val requester: PickerRequester) : RequestCallback<T> {
    override fun onSuccess(result: T) {
        requester.pendingResponse = result
        requester.isCompleted = true
        callback.onSuccess(result)
    }

    override fun onFailure(error: Throwable) {
        requester.isCompleted = true
        callback.onFailure(error)
    }
}

/** Retrofit's callback of a picker request: a body, or the server's refusal as KakaoApiError. */
class ApiEnqueueCallback<T>(requester: PickerRequester, private val callback: RequestCallback<T>) : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            callback.onSuccess(body)
        } else {
            callback.onFailure(KakaoApiError(response.code(), response.errorBody()?.string() ?: response.message()))
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) = callback.onFailure(t)
}
