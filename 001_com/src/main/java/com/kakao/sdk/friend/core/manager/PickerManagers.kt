/*
 * Sits between the requester's loaded data and the picker screen. Each RequestCallback gets
 * friends or chats from the requester, and on success startPicker opens PickerActivity with the
 * params and data as Intent extras along with a ResultReceiver. The screen answers through that
 * receiver on the main looper. A RESULT_PICKED answer passes its bundle on, and any other answer
 * counts as a close and becomes a Cancelled ClientError. The embed callbacks open no screen and
 * hand the loaded data to the app as a FriendsResponse instead. Load failures go straight to the
 * caller's callback.
 */
package com.kakao.sdk.friend.core.manager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.ResultReceiver
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.friend.core.EventResult
import com.kakao.sdk.friend.core.FriendsResponse
import com.kakao.sdk.friend.core.internal.InternalChatParams
import com.kakao.sdk.friend.core.internal.InternalFriendsParams
import com.kakao.sdk.friend.core.internal.InternalTabParams
import com.kakao.sdk.friend.core.internal.PickerViewType
import com.kakao.sdk.friend.core.model.CustomSection
import com.kakao.sdk.friend.core.model.PickerChatFilter
import com.kakao.sdk.friend.core.model.SelectedUsers
import com.kakao.sdk.friend.core.network.model.PickerChats
import com.kakao.sdk.friend.core.network.model.PickerFriend
import com.kakao.sdk.friend.core.network.model.PickerFriends
import com.kakao.sdk.friend.core.network.model.PickerUsers
import com.kakao.sdk.friend.core.request.PickerRequester
import com.kakao.sdk.friend.core.request.RequestCallback
import com.kakao.sdk.friend.core.view.PickerActivity

/** The requester that every PickerManager shares. */
object PickerManagerHolder {
    var requester: PickerRequester? = null
}

/**
 * Gets the raw bundle and the parsed result together on a pick, or only an error.
 */
typealias PickerResultCallback = (Bundle?, EventResult?, Throwable?) -> Unit

class InternalPickerManager(val requester: PickerRequester) {

    /** Throws ClientError(IllegalArgument) for counts that no picker can satisfy. */
    fun validate(params: Parcelable, isSingle: Boolean) {
        // For tab params these are the tab picker's own counts, not the counts of its nested
        // friend or chat params.
        val (min, max) = when (params) {
            is InternalFriendsParams -> params.minPickableCount to params.maxPickableCount
            is InternalChatParams -> params.minPickableCount to params.maxPickableCount
            is InternalTabParams -> params.minPickableCount to params.maxPickableCount
            else -> throw ClientError(ClientErrorCause.IllegalArgument, "unknown picker params")
        }
        // min 1 and max 30 pass. A min of 0 fails here, min 5 with max 3 fails on the next check,
        // and a single pick with min 2 fails on the one after. A single pick may still have a max
        // above 1.
        if (min < 1 || max < 1) throw ClientError(ClientErrorCause.IllegalArgument, "pickable counts must be at least 1")
        if (min > max) throw ClientError(ClientErrorCause.IllegalArgument, "minPickableCount $min is over maxPickableCount $max")
        if (isSingle && min > 1) throw ClientError(ClientErrorCause.IllegalArgument, "a single pick cannot pick at least $min")
    }

    /** The callback that a picker's result goes to, run on the main thread. */
    fun createResultCallback(name: String, callback: PickerResultCallback): PickerResultCallback = { bundle, result, error ->
        Handler(Looper.getMainLooper()).post {
            android.util.Log.d("PickerManager", "$name: ${error ?: result}")
            callback(bundle, result, error)
        }
    }

    /**
     * Opens the picker screen; its answer comes back to onResult: the bundle of picks, or null when
     * the user closed it.
     */
    fun startPicker(context: Context, viewType: PickerViewType, mode: String, isSingle: Boolean, params: Parcelable,
                    users: PickerUsers?, chats: PickerChats?, onResult: (Bundle?) -> Unit) {
        // The main-looper Handler makes onReceiveResult run on the main thread.
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) = onResult(if (resultCode == PickerActivity.RESULT_PICKED) resultData else null)
        }
        // FLAG_ACTIVITY_NEW_TASK lets the screen start from a context that is not an Activity.
        // Chats are sent as "id\ttitle" strings, with a null title sent as empty.
        val intent = Intent(context, PickerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(PickerActivity.EXTRA_MODE, mode)
            .putExtra(PickerActivity.EXTRA_POPUP, viewType == PickerViewType.POPUP)
            .putExtra(PickerActivity.EXTRA_SINGLE, isSingle)
            .putExtra(PickerActivity.EXTRA_PARAMS, params)
            .putExtra(PickerActivity.EXTRA_USERS, users)
            .putExtra(PickerActivity.EXTRA_CHATS, chats?.let { c -> c.elements.map { "${it.id}\t${it.title ?: ""}" }.toTypedArray() })
            .putExtra(PickerActivity.EXTRA_RECEIVER, receiver)
        context.startActivity(intent)
    }

    internal companion object {
        fun cancelled() = ClientError(ClientErrorCause.Cancelled, "the user closed the picker")

        /**
         * A bundle with no user list gives an empty selection with a count of 0.
         */
        fun selected(bundle: Bundle): SelectedUsers {
            @Suppress("DEPRECATION")
            val users = bundle.getParcelableArrayList<PickerFriend>(PickerActivity.RESULT_USERS).orEmpty()
            return SelectedUsers(users.size, users)
        }

        fun eventResult(bundle: Bundle, chats: PickerChats?): EventResult {
            // -1 is the default for a missing key. A chat id of 0 or more means a chat was picked,
            // for example id 42 becomes the loaded chat with id 42, or a null chat if no loaded
            // chat has that id. Otherwise the answer holds the picked friends.
            val chatId = bundle.getLong(PickerActivity.RESULT_CHAT, -1)
            return if (chatId >= 0) EventResult(null, chats?.elements?.firstOrNull { it.id == chatId }) else EventResult(selected(bundle), null)
        }
    }
}

/**
 * On a successful friend load it opens the friends screen. A close answers the Cancelled error.
 */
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
    override fun onSuccess(result: PickerUsers) = manager.startPicker(context, viewType, PickerActivity.MODE_FRIENDS, isSingle, params, result, null) { bundle ->
        if (bundle == null) callback(null, InternalPickerManager.cancelled()) else callback(InternalPickerManager.selected(bundle), null)
    }

    override fun onFailure(error: Throwable) = callback(null, error)
}

class ChatPickerCallback(
    private val callback: PickerResultCallback,
    private val viewType: PickerViewType,
    private val params: InternalChatParams,
    private val manager: InternalPickerManager,
    private val context: Context,
) : RequestCallback<PickerChats> {
    /**
     * The chats loaded by the requester are reused to turn the picked chat id back into its
     * PickerChat.
     */
    override fun onSuccess(result: PickerChats) = manager.startPicker(context, viewType, PickerActivity.MODE_CHATS, true, params, null, result) { bundle ->
        if (bundle == null) callback(null, null, InternalPickerManager.cancelled()) else callback(bundle, InternalPickerManager.eventResult(bundle, result), null)
    }

    override fun onFailure(error: Throwable) = callback(null, null, error)
}

/**
 * Load failures go to callback, while the screen's answer goes to resultCallback.
 */
class TabPickerCallback(
    private val callback: PickerResultCallback,
    private val manager: InternalPickerManager,
    private val params: InternalTabParams,
    private val context: Context,
    private val viewType: PickerViewType,
    private val resultCallback: PickerResultCallback,
) : RequestCallback<PickerUsers> {
    /** The friends are loaded; the chats next, then both tabs open. */
    override fun onSuccess(result: PickerUsers) = manager.requester.loadChat(params.chatParams.chatFilters?.ifEmpty { null } ?: listOf(PickerChatFilter.REGULAR), object : RequestCallback<PickerChats> {
        // The chats were requested with the tab's chat filters, and a null or empty list falls
        // back to REGULAR, so emptyList() asks for [REGULAR]. Both tabs open with isSingle false.
        override fun onSuccess(chats: PickerChats) = manager.startPicker(context, viewType, PickerActivity.MODE_TABS, false, params, result, chats) { bundle ->
            if (bundle == null) resultCallback(null, null, InternalPickerManager.cancelled()) else resultCallback(bundle, InternalPickerManager.eventResult(bundle, chats), null)
        }

        // A failed chat load goes to callback, and the screen is not opened.
        override fun onFailure(error: Throwable) = callback(null, null, error)
    })

    override fun onFailure(error: Throwable) = callback(null, null, error)
}

/** Hands an embedded picker its data: the user (when it shows the user's profile), the friends, and the app's section. */
open class EmbedFriendCallback(
    private val params: InternalFriendsParams,
    private val customSection: CustomSection?,
    private val friendsExtraInfoKey: List<String>?,
    private val callback: (FriendsResponse?, Throwable?) -> Unit,
    private val isSingle: Boolean,
) : RequestCallback<PickerUsers> {
    /**
     * me is passed only when showMyProfile is set, and is null otherwise even if the server
     * returned it.
     */
    override fun onSuccess(result: PickerUsers) =
        callback(FriendsResponse(result.me.takeIf { params.showMyProfile }, result.friends, result.displayAllProfile, customSection, friendsExtraInfoKey, isSingle), null)

    override fun onFailure(error: Throwable) = callback(null, error)
}

/**
 * Fixes isSingle to false.
 */
class EmbedMultiFriendCallback(
    params: InternalFriendsParams,
    customSection: CustomSection?,
    friendsExtraInfoKey: List<String>?,
    callback: (FriendsResponse?, Throwable?) -> Unit,
) : EmbedFriendCallback(params, customSection, friendsExtraInfoKey, callback, false)

/**
 * Fixes isSingle to true.
 */
class EmbedSingleFriendCallback(
    params: InternalFriendsParams,
    customSection: CustomSection?,
    friendsExtraInfoKey: List<String>?,
    callback: (FriendsResponse?, Throwable?) -> Unit,
) : EmbedFriendCallback(params, customSection, friendsExtraInfoKey, callback, true)

class SingleChatMemberCallback(
    private val callback: (FriendsResponse?, Throwable?) -> Unit,
    private val params: InternalFriendsParams,
) : RequestCallback<PickerFriends> {
    /**
     * Has no me, no custom section and no extra info keys. displayAllProfile comes from the params
     * rather than from the server's answer.
     */
    override fun onSuccess(result: PickerFriends) =
        callback(FriendsResponse(null, result, params.displayAllProfile, null, null, true), null)

    override fun onFailure(error: Throwable) = callback(null, error)
}
