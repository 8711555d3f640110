/*
 * Four extension functions on PickerClient open the friend picker, and they differ only in the
 * isSingle flag and the view type. selectFriend and selectFriendPopup pass true, selectFriends and
 * selectFriendsPopup pass false, and the Popup variants use POPUP instead of FULL. Each call
 * creates new FriendApi and UserScopeApi instances, wraps them in a new PickerManager, and
 * converts the public params with ParameterConverter. It passes null for extra-info keys and the
 * custom section. Results and errors reach the caller only through callback.
 */
package com.kakao.sdk.friend.client

import android.content.Context
import com.kakao.sdk.auth.network.kapiWithOAuthNoLog
import com.kakao.sdk.friend.core.PickerClient
import com.kakao.sdk.friend.core.PickerManager
import com.kakao.sdk.friend.core.model.OpenPickerFriendRequestParams
import com.kakao.sdk.friend.core.model.SelectedUsers
import com.kakao.sdk.friend.core.network.FriendApi
import com.kakao.sdk.friend.core.network.UserScopeApi
import com.kakao.sdk.friend.core.util.ParameterConverter
import com.kakao.sdk.network.ApiFactory

/**
 * Picks a single friend in the full-screen view.
 */
fun PickerClient.selectFriend(
    context: Context,
    params: OpenPickerFriendRequestParams,
    callback: ((SelectedUsers?, Throwable?) -> Unit),
) {
    // The friend and scope APIs both go through the OAuth-authenticated client.
    val friendApi = ApiFactory.kapiWithOAuthNoLog.create(FriendApi::class.java)
    // Building a PickerManager installs these instances on the requester that all managers share,
    // so earlier managers also start using them.
    val scopesApi = ApiFactory.kapiWithOAuthNoLog.create(UserScopeApi::class.java)
    // With isSingle true, params are validated for single selection. A failed validation invokes
    // callback with null users and an error, and no picker data is loaded.
    PickerManager(friendApi, scopesApi).startActivityForFriend(
        context,
        true,
        com.kakao.sdk.friend.core.internal.PickerViewType.FULL,
        with(ParameterConverter) { params.toInternalParams() },
        null,
        null,
        callback
    )
}

/**
 * Same as selectFriend but uses the POPUP view type.
 */
fun PickerClient.selectFriendPopup(
    context: Context,
    params: OpenPickerFriendRequestParams,
    callback: ((SelectedUsers?, Throwable?) -> Unit),
) {
    val friendApi = ApiFactory.kapiWithOAuthNoLog.create(FriendApi::class.java)
    val scopesApi = ApiFactory.kapiWithOAuthNoLog.create(UserScopeApi::class.java)
    PickerManager(friendApi, scopesApi).startActivityForFriend(
        context,
        true,
        com.kakao.sdk.friend.core.internal.PickerViewType.POPUP,
        with(ParameterConverter) { params.toInternalParams() },
        null,
        null,
        callback
    )
}

/**
 * Allows multiple selection, so isSingle is false; full-screen view.
 */
fun PickerClient.selectFriends(
    context: Context,
    params: OpenPickerFriendRequestParams,
    callback: ((SelectedUsers?, Throwable?) -> Unit),
) {
    val friendApi = ApiFactory.kapiWithOAuthNoLog.create(FriendApi::class.java)
    val scopesApi = ApiFactory.kapiWithOAuthNoLog.create(UserScopeApi::class.java)
    PickerManager(friendApi, scopesApi).startActivityForFriend(
        context,
        false,
        com.kakao.sdk.friend.core.internal.PickerViewType.FULL,
        with(ParameterConverter) { params.toInternalParams() },
        null,
        null,
        callback
    )
}

/**
 * Multiple selection in the POPUP view type.
 */
fun PickerClient.selectFriendsPopup(
    context: Context,
    params: OpenPickerFriendRequestParams,
    callback: ((SelectedUsers?, Throwable?) -> Unit),
) {
    val friendApi = ApiFactory.kapiWithOAuthNoLog.create(FriendApi::class.java)
    val scopesApi = ApiFactory.kapiWithOAuthNoLog.create(UserScopeApi::class.java)
    PickerManager(friendApi, scopesApi).startActivityForFriend(
        context,
        false,
        com.kakao.sdk.friend.core.internal.PickerViewType.POPUP,
        with(ParameterConverter) { params.toInternalParams() },
        null,
        null,
        callback
    )
}
