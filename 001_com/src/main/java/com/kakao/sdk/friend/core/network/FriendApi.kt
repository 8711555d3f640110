package com.kakao.sdk.friend.core.network

import com.kakao.sdk.friend.core.network.model.Me
import com.kakao.sdk.friend.core.network.model.PickerChats
import com.kakao.sdk.friend.core.network.model.PickerFriends
import com.kakao.sdk.friend.core.network.model.ScopeInfo
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** The Kakao API of the picker's friends and chats (with the user's token). */
interface FriendApi {
    @GET("v2/user/me")
    fun me(): Call<Me>

    @GET("v1/friends/sdk")
    fun friends(
        @Query("friend_filter") friendFilter: String?,
        @Query("country_codes") countryCodes: String?,
    ): Call<PickerFriends>

    @GET("v1/api/talk/chat/list/sdk")
    fun chats(@Query("chat_filters") chatFilters: String): Call<PickerChats>

    @GET("v1/api/talk/members/sdk")
    fun chatMembers(@Query("chat_id") chatId: Long, @Query("exclude_app_user") excludeAppUser: Boolean?): Call<PickerFriends>
}

/** The Kakao API of the user's permissions (with the user's token). */
interface UserScopeApi {
    @GET("v2/user/scopes?target_id_type=user_id")
    fun scopes(@Query("target_id") targetId: Long): Call<ScopeInfo>
}
