/*
 * Carries the picker's user, friends, chats and scopes as Gson reads them from the Kakao API, with
 * the serialized names mapping the snake_case JSON fields. Me, PickerFriend and PickerFriends also
 * write themselves to an Android Parcel. Each is rebuilt by its CREATOR, which reads the fields
 * back in the same order that writeToParcel wrote them, and PickerFriends rebuilds each friend
 * through PickerFriend.CREATOR.
 */
package com.kakao.sdk.friend.core.network.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** The user who picks, as the Kakao API gives it. */
data class Me(
    val id: Long,
    val uuid: String?,
    @SerializedName("profile_nickname") val profileNickname: String?,
    @SerializedName("profile_thumbnail_image") val profileThumbnailImage: String?,
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Writes id, uuid, nickname and thumbnail in that order; createFromParcel must read them in
     * the same order, or the fields get each other's values.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(uuid)
        out.writeString(profileNickname)
        out.writeString(profileThumbnailImage)
    }

    companion object {
        /**
         * JvmField makes CREATOR a public static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Me> = object : Parcelable.Creator<Me> {
            override fun createFromParcel(parcel: Parcel) = Me(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString())
            override fun newArray(size: Int): Array<Me?> = arrayOfNulls(size)
        }
    }
}

/** A friend in the picker's list. */
data class PickerFriend(
    val id: Long?,
    val uuid: String,
    @SerializedName("profile_nickname") val profileNickname: String?,
    @SerializedName("profile_thumbnail_image") val profileThumbnailImage: String?,
    val favorite: Boolean?,
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * The nullable id and favorite go through writeValue, which writes a type tag before the
     * value, so a null survives the trip and readValue gives it back.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(id)
        out.writeString(uuid)
        out.writeString(profileNickname)
        out.writeString(profileThumbnailImage)
        out.writeValue(favorite)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PickerFriend> = object : Parcelable.Creator<PickerFriend> {
            // uuid is non-null in the class, so the string read for it is asserted with !!; a
            // parcel holding null there throws NullPointerException.
            override fun createFromParcel(parcel: Parcel) = PickerFriend(
                parcel.readValue(Long::class.java.classLoader) as Long?, parcel.readString()!!, parcel.readString(),
                parcel.readString(), parcel.readValue(Boolean::class.java.classLoader) as Boolean?)
            override fun newArray(size: Int): Array<PickerFriend?> = arrayOfNulls(size)
        }
    }
}

/** The friends that the Kakao API gives for the picker. */
data class PickerFriends(
    @SerializedName("total_count") val totalCount: Int,
    val elements: List<PickerFriend>,
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * The friends are written as a typed list after the count, and createFromParcel reads them
     * back with PickerFriend.CREATOR, so an empty list comes back empty.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(totalCount)
        out.writeTypedList(elements)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PickerFriends> = object : Parcelable.Creator<PickerFriends> {
            override fun createFromParcel(parcel: Parcel) =
                PickerFriends(parcel.readInt(), parcel.createTypedArrayList(PickerFriend.CREATOR)!!)
            override fun newArray(size: Int): Array<PickerFriends?> = arrayOfNulls(size)
        }
    }
}

/** A chat of the user. */
data class PickerChat(val id: Long, val title: String?, @SerializedName("member_count") val memberCount: Int, val type: String)

data class PickerChats(@SerializedName("total_count") val totalCount: Int, val elements: List<PickerChat>)

/** The permissions (scopes) that the user gave the app. */
data class ScopeInfo(val id: Long, val scopes: List<Scope>?) {
    data class Scope(val id: String, val agreed: Boolean)
}
