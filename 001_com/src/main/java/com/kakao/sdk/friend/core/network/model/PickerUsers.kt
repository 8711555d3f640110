/*
 * Moves the picker's user data through Android Parcels: the display flag as an int, then the
 * current user and the friends list, each written by its own parcel code.
 */
package com.kakao.sdk.friend.core.network.model

import android.os.Parcel
import android.os.Parcelable

data class PickerUsers(
    val displayAllProfile: Boolean,
    val me: Me,
    val friends: PickerFriends
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (displayAllProfile) 1 else 0)
        me.writeToParcel(out, flags)
        friends.writeToParcel(out, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PickerUsers> = object : Parcelable.Creator<PickerUsers> {
            // Reads the fields back in the order writeToParcel wrote them, and any nonzero int
            // means true.
            override fun createFromParcel(parcel: Parcel) = PickerUsers(
                parcel.readInt() != 0,
                Me.CREATOR.createFromParcel(parcel),
                PickerFriends.CREATOR.createFromParcel(parcel)
            )

            override fun newArray(size: Int): Array<PickerUsers?> = arrayOfNulls(size)
        }
    }
}
