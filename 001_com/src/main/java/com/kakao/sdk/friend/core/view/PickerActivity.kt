/*
 * Builds the picker screen from its intent. The view settings choose the theme and orientation,
 * the users extra and the tab-separated chats extra fill the lists, and the mode extra decides
 * whether friends, chats or both tabs are shown. show() rebuilds the list for the current tab, and
 * onPick and updateConfirm keep the checked count within the pickable range. answer() sends the
 * picked friends or the chat id to the receiver before finishing, and onDestroy sends a cancel
 * only if answer() did not run first, so a closed screen does not send both.
 */
package com.kakao.sdk.friend.core.view

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver
import android.view.View
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.kakao.sdk.friend.core.internal.InternalChatParams
import com.kakao.sdk.friend.core.internal.InternalFriendsParams
import com.kakao.sdk.friend.core.internal.InternalTabParams
import com.kakao.sdk.friend.core.model.PickerOrientation
import com.kakao.sdk.friend.core.model.ViewAppearance
import com.kakao.sdk.friend.core.network.model.PickerFriend
import com.kakao.sdk.friend.core.network.model.PickerUsers
import com.kakao.sdk.friend.core.util.ParameterConverter
import com.kakao.sdk.friend.core.util.ParameterConverter.toFriendsParams
import com.kakao.sdk.friend.core.util.StringUtils
import com.teltarix.R

/**
 * The picker screen, full screen or a popup: friends (one or several, between the pickable counts),
 * chats (one), or both as tabs. The picks, or nothing when the user leaves, go back to the
 * ResultReceiver that opened it.
 */
@Suppress("DEPRECATION")
class PickerActivity : Activity() {
    private lateinit var receiver: ResultReceiver
    /**
     * Set by answer() before finish(); it keeps onDestroy from also sending a cancel.
     */
    private var answered = false
    private var friends: List<PickerFriend> = emptyList()
    private var chats: List<Pair<Long, String>> = emptyList()
    /**
     * Null when the params are of chat type only; the min and max picks then fall back to 1.
     */
    private var friendsParams: InternalFriendsParams? = null
    private var showingChats = false
    private lateinit var list: ListView
    private lateinit var confirm: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        val params = intent.getParcelableExtra<Parcelable>(EXTRA_PARAMS)!!
        val settings = with(ParameterConverter) { params.toViewSettingParams() }
        val dark = settings.viewAppearance == ViewAppearance.DARK
        // The theme is set before super.onCreate and setContentView, since the views take their
        // style when they are inflated.
        setTheme(when {
            intent.getBooleanExtra(EXTRA_POPUP, false) -> if (dark) android.R.style.Theme_Material_Dialog else android.R.style.Theme_Material_Light_Dialog
            else -> if (dark) android.R.style.Theme_Material_NoActionBar else android.R.style.Theme_Material_Light_NoActionBar
        })
        super.onCreate(savedInstanceState)
        setContentView(R.layout.kakao_friend_picker)
        requestedOrientation = when (settings.orientation) {
            PickerOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            PickerOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            PickerOrientation.AUTO -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        receiver = intent.getParcelableExtra(EXTRA_RECEIVER)!!
        list = findViewById(R.id.picker_list)!!
        confirm = findViewById(R.id.picker_confirm)!!
        val users = intent.getParcelableExtra<PickerUsers>(EXTRA_USERS)
        // Each chat string is split at its first tab, so "42\tFamily" gives (42, "Family"); a
        // non-number before the tab throws NumberFormatException.
        chats = intent.getStringArrayExtra(EXTRA_CHATS).orEmpty().map { it.substringBefore('\t').toLong() to it.substringAfter('\t') }
        // Tab params are turned into friend params so the friends tab uses the same pick limits;
        // chat params leave this null.
        friendsParams = when (params) {
            is InternalFriendsParams -> params
            is InternalTabParams -> params.toFriendsParams()
            else -> null
        }
        val title = when (params) {
            is InternalFriendsParams -> params.title
            is InternalChatParams -> params.title
            is InternalTabParams -> params.title
            else -> null
        }
        findViewById<TextView>(R.id.picker_title)!!.text = title ?: getString(R.string.kakao_picker_title)
        friendsParams?.let { fp ->
            val all = users?.friends?.elements.orEmpty()
            // The sort is stable, so favorites move to the top and each group keeps the server's
            // order.
            friends = if (fp.showFavorite) all.sortedByDescending { it.favorite == true } else all
            if (fp.showMyProfile && users != null) {
                findViewById<TextView>(R.id.picker_me)!!.apply { visibility = View.VISIBLE; text = users.me.profileNickname }
            }
        }
        if (intent.getStringExtra(EXTRA_MODE) == MODE_TABS) {
            findViewById<View>(R.id.picker_tabs)!!.visibility = View.VISIBLE
            findViewById<Button>(R.id.picker_tab_friends)!!.setOnClickListener { show(chats = false) }
            findViewById<Button>(R.id.picker_tab_chats)!!.setOnClickListener { show(chats = true) }
        }
        list.setOnItemClickListener { _, _, position, _ -> onPick(position) }
        findViewById<Button>(R.id.picker_cancel)!!.setOnClickListener { finish() }
        confirm.setOnClickListener { answer() }
        // Tabs mode opens on the friends tab, since only MODE_CHATS starts on chats.
        show(chats = intent.getStringExtra(EXTRA_MODE) == MODE_CHATS)
    }

    private fun show(chats: Boolean) {
        showingChats = chats
        // Chats always pick one; friends pick one only when the single extra is set.
        val single = chats || intent.getBooleanExtra(EXTRA_SINGLE, false)
        val displayAll = intent.getParcelableExtra<PickerUsers>(EXTRA_USERS)?.displayAllProfile == true
        val names = if (chats) this.chats.map { it.second } else friends.map { f ->
            val name = f.profileNickname ?: ""
            // Nicknames are masked unless all profiles may be shown; an empty or missing name
            // stays empty.
            if (displayAll || name.isEmpty()) name else StringUtils.maskNickname(name)
        }
        list.choiceMode = if (single) AbsListView.CHOICE_MODE_SINGLE else AbsListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(this, if (single) android.R.layout.simple_list_item_single_choice else android.R.layout.simple_list_item_multiple_choice, names)
        // Clearing the checks on each switch means that picks never carry over from one tab to the
        // other.
        list.clearChoices()
        updateConfirm()
    }

    /** A pick past the most that may be picked is undone. */
    private fun onPick(position: Int) {
        // With no params the max is 1: in multiple mode a second check makes the count 2, which is
        // more than 1, so the tapped row is unchecked again. With a max of 3, the fourth check is
        // undone the same way.
        val max = friendsParams?.maxPickableCount ?: 1
        if (!showingChats && list.checkedItemCount > max) list.setItemChecked(position, false)
        updateConfirm()
    }

    private fun updateConfirm() {
        // Chats need one pick; friends need minPickableCount, or 1 if it is unset.
        val min = if (showingChats) 1 else friendsParams?.minPickableCount ?: 1
        confirm.isEnabled = list.checkedItemCount >= min
    }

    private fun answer() {
        // checkedItemPositions is a SparseBooleanArray; positions that were never checked read
        // false, so picked holds the checked rows in list order.
        val checked = list.checkedItemPositions
        val picked = (0 until list.count).filter { checked[it] }
        val data = Bundle()
        if (showingChats) {
            // Single-choice mode and the minimum of 1 leave exactly one checked chat here, which
            // single() requires.
            data.putLong(RESULT_CHAT, chats[picked.single()].first)
        } else {
            data.putParcelableArrayList(RESULT_USERS, ArrayList(picked.map { friends[it] }))
        }
        answered = true
        receiver.send(RESULT_PICKED, data)
        finish()
    }

    override fun onDestroy() {
        // A rotation recreates the activity, so no cancel is sent while configurations change; the
        // new instance answers instead.
        if (!answered && !isChangingConfigurations) receiver.send(RESULT_CANCELED, null)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_POPUP = "popup"
        const val EXTRA_SINGLE = "single"
        const val EXTRA_PARAMS = "params"
        const val EXTRA_USERS = "users"
        const val EXTRA_CHATS = "chats"
        const val EXTRA_RECEIVER = "receiver"
        const val MODE_FRIENDS = "friends"
        const val MODE_CHATS = "chats"
        const val MODE_TABS = "tabs"
        const val RESULT_PICKED = 1
        const val RESULT_USERS = "users"
        const val RESULT_CHAT = "chatId"
    }
}
