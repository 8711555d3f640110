package com.kakao.sdk.friend.core.model

import android.os.Parcel
import android.os.Parcelable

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
data class CustomSection(val title: String, val users: List<SelectedUser>)

/** A picked user. */
data class SelectedUser(
    val uuid: String,
    val id: Long?,
    val profileNickname: String?,
    val profileThumbnailImage: String?,
    val favorite: Boolean?,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uuid)
        out.writeValue(id)
        out.writeString(profileNickname)
        out.writeString(profileThumbnailImage)
        out.writeValue(favorite)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SelectedUser> = object : Parcelable.Creator<SelectedUser> {
            override fun createFromParcel(parcel: Parcel) = SelectedUser(
                parcel.readString()!!,
                parcel.readValue(Long::class.java.classLoader) as Long?,
                parcel.readString(),
                parcel.readString(),
                parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
            )

            override fun newArray(size: Int): Array<SelectedUser?> = arrayOfNulls(size)
        }
    }
}

/** The users picked, and how many. */
data class SelectedUsers(val totalCount: Int, val users: List<SelectedUser>?)
