package com.kakao.sdk.friend.core.model

import com.kakao.sdk.friend.core.network.model.PickerFriend

/** The picker's colours: the system's, light or dark. */
enum class ViewAppearance { AUTO, LIGHT, DARK }

/** The picker's screen orientation. */
enum class PickerOrientation { AUTO, PORTRAIT, LANDSCAPE }

/** Which friends the picker lists: all, or those who may get messages or invitations. */
enum class PickerFriendFilter { NONE, TALK_MESSAGE, INVITABLE }

/** Which friends by the OS they use the app on. */
enum class PickerUsingOsFilter { ALL, ANDROID, IOS }

/** Which chats the chat picker lists. */
enum class PickerChatFilter { REGULAR, DIRECT, MULTI, OPEN }

/** Whether the chat picker picks a chat, or members of one. */
enum class PickerChatSelectionType { CHAT, CHAT_MEMBER }

object DefaultValues {
    val DEFAULT_PICKER_VIEW_APPEARANCE = ViewAppearance.AUTO
    val DEFAULT_PICKER_ORIENTATION = PickerOrientation.AUTO
}

/** What an app asks of the friend picker; what it leaves null takes the picker's default. */
data class OpenPickerFriendRequestParams(
    val title: String? = null,
    val viewAppearance: ViewAppearance? = null,
    val orientation: PickerOrientation? = null,
    val enableSearch: Boolean? = null,
    val enableIndex: Boolean? = null,
    val showMyProfile: Boolean? = null,
    val showFavorite: Boolean? = null,
    val showPickedFriend: Boolean? = null,
    val maxPickableCount: Int? = null,
    val minPickableCount: Int? = null,
)

/** A section of the app's own users shown above the friends. */
data class CustomSection(val title: String, val users: List<PickerFriend>)

/** The users picked, and how many. */
data class SelectedUsers(val totalCount: Int, val users: List<PickerFriend>?)
