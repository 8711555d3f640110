/*
 * Converts between the picker's parameter objects. It pulls view settings out of any of the three
 * internal parameter kinds, splits tab parameters into chat or friends parameters, and turns an
 * open-picker request into internal friends parameters with defaults filled in. Each conversion
 * builds a new object.
 */
package com.kakao.sdk.friend.core.util

import android.os.Parcelable
import com.kakao.sdk.friend.core.view.ViewSettingParams
import com.kakao.sdk.friend.core.internal.InternalChatParams
import com.kakao.sdk.friend.core.internal.InternalFriendsParams
import com.kakao.sdk.friend.core.internal.InternalTabParams
import com.kakao.sdk.friend.core.model.DefaultValues
import com.kakao.sdk.friend.core.model.OpenPickerFriendRequestParams

object ParameterConverter {
    /**
     * Any Parcelable that is not one of the three internal parameter types throws
     * IllegalArgumentException with no message.
     */
    @JvmStatic
    fun Parcelable.toViewSettingParams(): ViewSettingParams = when (this) {
        is InternalFriendsParams -> ViewSettingParams(viewAppearance, orientation)
        is InternalChatParams -> ViewSettingParams(viewAppearance, orientation)
        is InternalTabParams -> ViewSettingParams(viewAppearance, orientation)
        else -> throw IllegalArgumentException()
    }

    /**
     * Inside with, bare names resolve to chatParams first (selectionType, chatFilters), while
     * shared settings such as title, appearance and pick counts come from the tab parameters
     * through the labeled this.
     */
    fun InternalTabParams.toChatParams() = with(chatParams) {
        InternalChatParams(
            selectionType,
            this@toChatParams.title,
            chatFilters,
            this@toChatParams.viewAppearance,
            this@toChatParams.orientation,
            this@toChatParams.enableSearch,
            this@toChatParams.disableSelectOptions,
            this@toChatParams.displayAllProfile,
            this@toChatParams.maxPickableCount,
            this@toChatParams.minPickableCount
        )
    }

    /**
     * Tab-level values for title, appearance, orientation, search, select options, profile display
     * and pick counts win; filters and the index, profile, favorite and picked-friend flags come
     * from friendsParams.
     */
    fun InternalTabParams.toFriendsParams() = with(friendsParams) {
        InternalFriendsParams(
            title = this@toFriendsParams.title,
            friendFilter = friendFilter,
            countryCodeFilters = countryCodeFilters,
            usingOsFilter = usingOsFilter,
            viewAppearance = this@toFriendsParams.viewAppearance,
            orientation = this@toFriendsParams.orientation,
            enableSearch = this@toFriendsParams.enableSearch,
            enableIndex = enableIndex,
            showMyProfile = showMyProfile,
            showFavorite = showFavorite,
            disableSelectOptions = this@toFriendsParams.disableSelectOptions,
            displayAllProfile = this@toFriendsParams.displayAllProfile,
            showPickedFriend = showPickedFriend,
            maxPickableCount = this@toFriendsParams.maxPickableCount,
            minPickableCount = this@toFriendsParams.minPickableCount,
        )
    }

    /**
     * Null request fields fall back to defaults, so a null maxPickableCount gives 30 and a null
     * minPickableCount gives 1. Arguments not passed here keep the constructor's own defaults.
     */
    fun OpenPickerFriendRequestParams.toInternalParams() = InternalFriendsParams(
        title = title,
        viewAppearance = viewAppearance ?: DefaultValues.DEFAULT_PICKER_VIEW_APPEARANCE,
        orientation = orientation ?: DefaultValues.DEFAULT_PICKER_ORIENTATION,
        enableSearch = enableSearch ?: true,
        enableIndex = enableIndex ?: true,
        showMyProfile = showMyProfile ?: true,
        showFavorite = showFavorite ?: true,
        showPickedFriend = showPickedFriend ?: true,
        maxPickableCount = maxPickableCount ?: 30,
        minPickableCount = minPickableCount ?: 1
    )
}
