package com.kakao.sdk.friend.core.manager

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import com.kakao.sdk.friend.core.EventResult
import com.kakao.sdk.friend.core.FriendsResponse
import com.kakao.sdk.friend.core.internal.InternalChatParams
import com.kakao.sdk.friend.core.internal.InternalFriendsParams
import com.kakao.sdk.friend.core.internal.InternalTabParams
import com.kakao.sdk.friend.core.internal.PickerViewType
import com.kakao.sdk.friend.core.model.CustomSection
import com.kakao.sdk.friend.core.model.SelectedUsers
import com.kakao.sdk.friend.core.network.model.PickerChats
import com.kakao.sdk.friend.core.network.model.PickerFriends
import com.kakao.sdk.friend.core.network.model.PickerUsers
import com.kakao.sdk.friend.core.request.PickerRequester
import com.kakao.sdk.friend.core.request.RequestCallback

/** The requester that every PickerManager shares. */
object PickerManagerHolder {
    var requester: PickerRequester? = null
}

typealias PickerResultCallback = (Bundle?, EventResult?, Throwable?) -> Unit

class InternalPickerManager(val requester: PickerRequester) {
    fun validate(params: Parcelable, isSingle: Boolean) {
        TODO("issue 10")
    }

    fun createResultCallback(name: String, callback: PickerResultCallback): PickerResultCallback {
        TODO("issue 10")
    }
}

class FriendPickerCallback(
    private val callback: (SelectedUsers?, Throwable?) -> Unit,
    private val manager: InternalPickerManager,
    private val viewType: PickerViewType,
    private val params: InternalFriendsParams,
    private val isSingle: Boolean,
    private val customSection: CustomSection?,
    private val friendsExtraInfoKey: List<String>?,
    private val context: Context,
) : RequestCallback<PickerUsers> {
    override fun onSuccess(result: PickerUsers) = TODO("issue 10")
    override fun onFailure(error: Throwable) = TODO("issue 10")
}

class ChatPickerCallback(
    private val callback: PickerResultCallback,
    private val viewType: PickerViewType,
    private val params: InternalChatParams,
    private val manager: InternalPickerManager,
    private val context: Context,
) : RequestCallback<PickerChats> {
    override fun onSuccess(result: PickerChats) = TODO("issue 10")
    override fun onFailure(error: Throwable) = TODO("issue 10")
}

class TabPickerCallback(
    private val callback: PickerResultCallback,
    private val manager: InternalPickerManager,
    private val params: InternalTabParams,
    private val context: Context,
    private val viewType: PickerViewType,
    private val resultCallback: PickerResultCallback,
) : RequestCallback<PickerUsers> {
    override fun onSuccess(result: PickerUsers) = TODO("issue 10")
    override fun onFailure(error: Throwable) = TODO("issue 10")
}

class EmbedMultiFriendCallback(
    private val params: InternalFriendsParams,
    private val customSection: CustomSection?,
    private val friendsExtraInfoKey: List<String>?,
    private val callback: (FriendsResponse?, Throwable?) -> Unit,
) : RequestCallback<PickerUsers> {
    override fun onSuccess(result: PickerUsers) = TODO("issue 10")
    override fun onFailure(error: Throwable) = TODO("issue 10")
}

class EmbedSingleFriendCallback(
    private val params: InternalFriendsParams,
    private val customSection: CustomSection?,
    private val friendsExtraInfoKey: List<String>?,
    private val callback: (FriendsResponse?, Throwable?) -> Unit,
) : RequestCallback<PickerUsers> {
    override fun onSuccess(result: PickerUsers) = TODO("issue 10")
    override fun onFailure(error: Throwable) = TODO("issue 10")
}

class SingleChatMemberCallback(
    private val callback: (FriendsResponse?, Throwable?) -> Unit,
    private val params: InternalFriendsParams,
) : RequestCallback<PickerFriends> {
    override fun onSuccess(result: PickerFriends) = TODO("issue 10")
    override fun onFailure(error: Throwable) = TODO("issue 10")
}
