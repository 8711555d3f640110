/*
 * Holds the resolved settings of the friend, chat and tab pickers as Parcelables so that they can
 * ride in an Intent to the picker screen. Each one writes all its own fields as one array through
 * writeValue, with enums stored as their names and lists as arrays. Its CREATOR reads that array
 * back and rebuilds each field by its position. The tab params write their own array and then the
 * friend and chat params right after it, and read them back in that same order.
 */
package com.kakao.sdk.friend.core.internal

import android.os.Parcel
import android.os.Parcelable
import com.kakao.sdk.friend.core.model.PickerChatFilter
import com.kakao.sdk.friend.core.model.PickerChatSelectionType
import com.kakao.sdk.friend.core.model.PickerFriendFilter
import com.kakao.sdk.friend.core.model.PickerOrientation
import com.kakao.sdk.friend.core.model.PickerUsingOsFilter
import com.kakao.sdk.friend.core.model.ViewAppearance

/** Full screen, or a popup over the app. */
enum class PickerViewType { FULL, POPUP }

/** The settings of a friend picker, resolved from the app's request. */
data class InternalFriendsParams(
    val title: String? = null,
    val friendFilter: PickerFriendFilter? = null,
    val countryCodeFilters: List<String>? = null,
    val usingOsFilter: PickerUsingOsFilter? = null,
    val viewAppearance: ViewAppearance = ViewAppearance.AUTO,
    val orientation: PickerOrientation = PickerOrientation.AUTO,
    val enableSearch: Boolean = true,
    val enableIndex: Boolean = true,
    val showMyProfile: Boolean = true,
    val showFavorite: Boolean = true,
    val disableSelectOptions: List<String>? = null,
    val displayAllProfile: Boolean = false,
    val showPickedFriend: Boolean = true,
    val maxPickableCount: Int = 30,
    val minPickableCount: Int = 1,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The array has 15 entries, 0 to 14, in constructor order, and createFromParcel reads v[0]
        // to v[14] in the same order. A new field needs the same index on both sides. For example,
        // countryCodeFilters listOf("KR") goes out as arrayOf("KR") at v[2] and comes back as a
        // list, while null stays null.
        out.writeValue(arrayOf(title, friendFilter?.name, countryCodeFilters?.toTypedArray(), usingOsFilter?.name, viewAppearance.name, orientation.name,
            enableSearch, enableIndex, showMyProfile, showFavorite, disableSelectOptions?.toTypedArray(), displayAllProfile, showPickedFriend, maxPickableCount, minPickableCount))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InternalFriendsParams> = object : Parcelable.Creator<InternalFriendsParams> {
            override fun createFromParcel(parcel: Parcel): InternalFriendsParams {
                // javaClass here is the anonymous Creator's class, and its class loader is used to
                // read the array's elements.
                val v = parcel.readValue(javaClass.classLoader) as Array<*>
                // Enum fields are rebuilt with valueOf from the names written above. Nullable ones
                // such as friendFilter are only converted when present.
                return InternalFriendsParams(v[0] as String?, (v[1] as String?)?.let { PickerFriendFilter.valueOf(it) },
                    (v[2] as Array<*>?)?.map { it as String }, (v[3] as String?)?.let { PickerUsingOsFilter.valueOf(it) },
                    ViewAppearance.valueOf(v[4] as String), PickerOrientation.valueOf(v[5] as String), v[6] as Boolean, v[7] as Boolean,
                    v[8] as Boolean, v[9] as Boolean, (v[10] as Array<*>?)?.map { it as String }, v[11] as Boolean, v[12] as Boolean, v[13] as Int, v[14] as Int)
            }

            override fun newArray(size: Int): Array<InternalFriendsParams?> = arrayOfNulls(size)
        }
    }
}

/** The settings of a chat picker. */
data class InternalChatParams(
    val selectionType: PickerChatSelectionType,
    val title: String?,
    val chatFilters: List<PickerChatFilter>?,
    val viewAppearance: ViewAppearance,
    val orientation: PickerOrientation,
    val enableSearch: Boolean,
    val disableSelectOptions: List<String>?,
    val displayAllProfile: Boolean,
    val maxPickableCount: Int,
    val minPickableCount: Int,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Ten entries, 0 to 9. chatFilters is written as an array of constant names at index 2 and
        // turned back into PickerChatFilter values in createFromParcel.
        out.writeValue(arrayOf(selectionType.name, title, chatFilters?.map { it.name }?.toTypedArray(), viewAppearance.name, orientation.name,
            enableSearch, disableSelectOptions?.toTypedArray(), displayAllProfile, maxPickableCount, minPickableCount))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InternalChatParams> = object : Parcelable.Creator<InternalChatParams> {
            override fun createFromParcel(parcel: Parcel): InternalChatParams {
                val v = parcel.readValue(javaClass.classLoader) as Array<*>
                // Reads the same positions that writeToParcel wrote. selectionType, viewAppearance
                // and orientation must be present, since valueOf is called on them directly.
                return InternalChatParams(PickerChatSelectionType.valueOf(v[0] as String), v[1] as String?,
                    (v[2] as Array<*>?)?.map { PickerChatFilter.valueOf(it as String) }, ViewAppearance.valueOf(v[3] as String),
                    PickerOrientation.valueOf(v[4] as String), v[5] as Boolean, (v[6] as Array<*>?)?.map { it as String }, v[7] as Boolean, v[8] as Int, v[9] as Int)
            }

            override fun newArray(size: Int): Array<InternalChatParams?> = arrayOfNulls(size)
        }
    }
}

/** The settings of a picker with a friends tab and a chats tab; the shared settings are the tab picker's own. */
data class InternalTabParams(
    val title: String?,
    val viewAppearance: ViewAppearance,
    val orientation: PickerOrientation,
    val enableSearch: Boolean,
    val disableSelectOptions: List<String>?,
    val displayAllProfile: Boolean,
    val maxPickableCount: Int,
    val minPickableCount: Int,
    val friendsParams: InternalFriendsParams,
    val chatParams: InternalChatParams,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Only the tab picker's own shared settings go in this array, eight entries in all. The
        // nested params follow as two more values in the parcel.
        out.writeValue(arrayOf(title, viewAppearance.name, orientation.name, enableSearch, disableSelectOptions?.toTypedArray(),
            displayAllProfile, maxPickableCount, minPickableCount))
        // Friends before chat. createFromParcel reads them back in this same order, so swapping
        // one side breaks both.
        friendsParams.writeToParcel(out, flags)
        chatParams.writeToParcel(out, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InternalTabParams> = object : Parcelable.Creator<InternalTabParams> {
            override fun createFromParcel(parcel: Parcel): InternalTabParams {
                // Reads the tab's own array first. The nested CREATORs then read the next two
                // values, because Kotlin evaluates arguments from left to right and so the
                // friends' array is read before the chat's.
                val v = parcel.readValue(javaClass.classLoader) as Array<*>
                return InternalTabParams(v[0] as String?, ViewAppearance.valueOf(v[1] as String), PickerOrientation.valueOf(v[2] as String),
                    v[3] as Boolean, (v[4] as Array<*>?)?.map { it as String }, v[5] as Boolean, v[6] as Int, v[7] as Int,
                    InternalFriendsParams.CREATOR.createFromParcel(parcel), InternalChatParams.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<InternalTabParams?> = arrayOfNulls(size)
        }
    }
}
