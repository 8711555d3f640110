package com.kakao.sdk.friend.core

import com.kakao.sdk.friend.core.model.CustomSection
import com.kakao.sdk.friend.core.model.SelectedUsers
import com.kakao.sdk.friend.core.network.model.Me
import com.kakao.sdk.friend.core.network.model.PickerChat
import com.kakao.sdk.friend.core.network.model.PickerFriends

/** The data of an embedded picker, for the app to show in its own screen. */
data class FriendsResponse(
    val me: Me?,
    val friends: PickerFriends,
    val displayAllProfile: Boolean,
    val customSection: CustomSection?,
    val friendsExtraInfoKey: List<String>?,
    val isSingle: Boolean,
)

/** What the user picked in a chat or tab picker: friends, or a chat. */
data class EventResult(val selectedUsers: SelectedUsers?, val selectedChat: PickerChat?)
