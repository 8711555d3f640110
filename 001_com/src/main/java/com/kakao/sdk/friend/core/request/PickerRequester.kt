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

/**
 * The picker's requests of the Kakao API. A request's answer is kept (pendingResponse) until it is
 * handed on, and isCompleted tells that the last request has ended.
 */
class PickerRequester(var friendApi: FriendApi, var scopesApi: UserScopeApi) {
    @Volatile
    var pendingResponse: Any? = null

    @Volatile
    var isCompleted: Boolean = false

    fun load(friendFilter: PickerFriendFilter?, countryCodeFilters: List<String>?, callback: RequestCallback<PickerUsers>) {
        TODO("issue 10")
    }

    fun loadChat(chatFilters: List<PickerChatFilter>, callback: RequestCallback<PickerChats>) {
        TODO("issue 10")
    }
}

/** Hands a request's answer to the wrapper, keeping it on the requester. */
class RequestCallbackWrapper<T>(private val callback: RequestCallback<T>, private val requester: PickerRequester) : RequestCallback<T> {
    override fun onSuccess(result: T) {
        TODO("issue 10")
    }

    override fun onFailure(error: Throwable) {
        TODO("issue 10")
    }
}

/** Retrofit's callback of a picker request. */
class ApiEnqueueCallback<T>(private val requester: PickerRequester, private val callback: RequestCallback<T>) : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
        TODO("issue 10")
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        TODO("issue 10")
    }
}
