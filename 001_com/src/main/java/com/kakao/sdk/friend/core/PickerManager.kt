/*
 * Validates picker parameters, then hands loading to a requester shared process-wide through
 * PickerManagerHolder. Every public method follows the same path. It validates first, and if
 * validate throws a ClientError it reports that through the caller's callback and returns without
 * any request. Otherwise it passes a callback object for that picker kind to the requester. The
 * constructor puts its API instances on the shared requester, so the latest constructed manager
 * decides which APIs every pending or later request uses.
 */
package com.kakao.sdk.friend.core

import android.content.Context
import android.os.Bundle
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.friend.core.internal.InternalChatParams
import com.kakao.sdk.friend.core.internal.InternalFriendsParams
import com.kakao.sdk.friend.core.internal.InternalTabParams
import com.kakao.sdk.friend.core.internal.PickerViewType
import com.kakao.sdk.friend.core.manager.ChatPickerCallback
import com.kakao.sdk.friend.core.manager.EmbedMultiFriendCallback
import com.kakao.sdk.friend.core.manager.EmbedSingleFriendCallback
import com.kakao.sdk.friend.core.manager.FriendPickerCallback
import com.kakao.sdk.friend.core.manager.InternalPickerManager
import com.kakao.sdk.friend.core.manager.PickerManagerHolder
import com.kakao.sdk.friend.core.manager.SingleChatMemberCallback
import com.kakao.sdk.friend.core.manager.TabPickerCallback
import com.kakao.sdk.friend.core.model.CustomSection
import com.kakao.sdk.friend.core.model.PickerChatFilter
import com.kakao.sdk.friend.core.model.SelectedUsers
import com.kakao.sdk.friend.core.network.FriendApi
import com.kakao.sdk.friend.core.network.UserScopeApi
import com.kakao.sdk.friend.core.request.ApiEnqueueCallback
import com.kakao.sdk.friend.core.request.PickerRequester
import com.kakao.sdk.friend.core.request.RequestCallbackWrapper

class PickerManager(
    friendApi: FriendApi,
    scopesApi: UserScopeApi,
) {

    /**
     * Set once in init around the shared requester; methods reach the requester only through this
     * field.
     */
    private val internalPickerManager: InternalPickerManager

    init {
        // One requester is shared by all picker managers; an existing one takes the latest API instances
        val requester = synchronized(PickerManagerHolder) {
            val current = PickerManagerHolder.requester
            if (current != null) {
                // Overwriting the APIs on the existing requester affects any manager already
                // holding it, not just this one.
                current.friendApi = friendApi
                current.scopesApi = scopesApi
                current
            } else {
                PickerManagerHolder.requester = PickerRequester(friendApi, scopesApi)
                PickerManagerHolder.requester!!
            }
        }
        internalPickerManager = InternalPickerManager(requester)
    }

    /**
     * Validates with isSingle false, then loads friends using the params' friend and country code
     * filters. The custom section and extra-info keys go only to EmbedMultiFriendCallback.
     */
    fun createEmbedMultiFriendPicker(
        params: InternalFriendsParams,
        customSection: CustomSection?,
        friendsExtraInfoKey: List<String>?,
        callback: ((FriendsResponse?, Throwable?) -> Unit),
    ) {
        // Only ClientError is caught; any other exception from validate propagates to the caller.
        try {
            internalPickerManager.validate(params, false)
        } catch (e: ClientError) {
            callback.invoke(null, e)
            return
        }
        internalPickerManager.requester.load(
            params.friendFilter,
            params.countryCodeFilters,
            EmbedMultiFriendCallback(params, customSection, friendsExtraInfoKey, callback)
        )
    }

    /**
     * Unlike the other embed pickers, this one skips requester.load and calls chatMembers directly
     * for the given userId.
     */
    fun createEmbedSingleChatMemberPicker(
        userId: Long,
        params: InternalFriendsParams,
        excludeAppUser: Boolean?,
        callback: ((FriendsResponse?, Throwable?) -> Unit),
    ) {
        try {
            internalPickerManager.validate(params, false)
        } catch (e: ClientError) {
            callback.invoke(null, e)
            return
        }
        // Reset the requester state, then request the chat members
        val requester = internalPickerManager.requester
        val memberCallback = SingleChatMemberCallback(callback, params)
        // Clearing pendingResponse and isCompleted before enqueue keeps state left on the shared
        // requester by an earlier request out of this one.
        requester.pendingResponse = null
        val requestCallback = RequestCallbackWrapper(memberCallback, requester)
        requester.isCompleted = false
        // excludeAppUser is nullable and is forwarded unchanged.
        requester.friendApi.chatMembers(userId, excludeAppUser)
            .enqueue(ApiEnqueueCallback(requester, requestCallback))
    }

    /**
     * The argument order here is friendsExtraInfoKey then customSection, the reverse of
     * createEmbedMultiFriendPicker, so callers must not swap them.
     */
    fun createEmbedSingleFriendPicker(
        params: InternalFriendsParams,
        friendsExtraInfoKey: List<String>?,
        customSection: CustomSection?,
        callback: ((FriendsResponse?, Throwable?) -> Unit),
    ) {
        try {
            internalPickerManager.validate(params, false)
        } catch (e: ClientError) {
            callback.invoke(null, e)
            return
        }
        internalPickerManager.requester.load(
            params.friendFilter,
            params.countryCodeFilters,
            EmbedSingleFriendCallback(
                params,
                customSection,
                friendsExtraInfoKey,
                callback
            )
        )
    }

    /**
     * Chat picker. Its callback carries a Bundle and an EventResult instead of SelectedUsers.
     */
    fun startActivityForChat(
        context: Context,
        viewType: PickerViewType,
        param: InternalChatParams,
        callback: ((Bundle?, EventResult?, Throwable?) -> Unit),
    ) {
        try {
            internalPickerManager.validate(param, false)
        } catch (e: ClientError) {
            // On a validation error, both the Bundle and the EventResult are null.
            callback.invoke(null, null, e)
            return
        }

        internalPickerManager.requester.loadChat(
            param.chatFilters.let {
                if (it.isNullOrEmpty()) {
                    listOf<PickerChatFilter>(PickerChatFilter.REGULAR)
                } else {
                    it
                }
            },
            ChatPickerCallback(
                callback,
                viewType,
                param,
                internalPickerManager,
                context
            )
        )
    }

    /**
     * This is the only method that can pass true to validate, through isSingle. The two nullable
     * extras default to null for callers that have no custom section or extra info.
     */
    fun startActivityForFriend(
        context: Context,
        isSingle: Boolean,
        viewType: PickerViewType,
        param: InternalFriendsParams,
        friendsExtraInfoKey: List<String>? = null,
        customSection: CustomSection? = null,
        callback: ((SelectedUsers?, Throwable?) -> Unit),
    ) {
        try {
            internalPickerManager.validate(param, isSingle)
        } catch (e: ClientError) {
            callback.invoke(null, e)
            return
        }

        // FriendPickerCallback receives the context, view type and manager, so work that follows
        // the load happens inside that callback.
        internalPickerManager.requester.load(
            param.friendFilter,
            param.countryCodeFilters,
            FriendPickerCallback(
                callback,
                internalPickerManager,
                viewType,
                param,
                isSingle,
                customSection,
                friendsExtraInfoKey,
                context
            )
        )
    }

    /**
     * Tab picker. Its filters come from the nested friendsParams rather than from top-level
     * fields.
     */
    fun startActivityForTab(
        context: Context,
        viewType: PickerViewType,
        params: InternalTabParams,
        callback: ((Bundle?, EventResult?, Throwable?) -> Unit),
    ) {
        try {
            internalPickerManager.validate(params, false)
        } catch (e: ClientError) {
            callback.invoke(null, null, e)
            return
        }

        // The result callback is built before the load starts and labelled "Tab Picker".
        // TabPickerCallback gets both it and the raw callback.
        val resultCallback = internalPickerManager.createResultCallback("Tab Picker", callback)

        internalPickerManager.requester.load(
            params.friendsParams.friendFilter,
            params.friendsParams.countryCodeFilters,
            TabPickerCallback(
                callback,
                internalPickerManager,
                params,
                context,
                viewType,
                resultCallback
            )
        )
    }

}
