/*
 * Serves KakaoTalk features for the logged-in player, and each call blocks its thread until the
 * answer arrives. Kakao API calls run synchronously through KakaoTalkApi.execute. The UI steps
 * (the channel page, the friend picker and the setting dialog) hand their result to a MutexLock
 * that the calling thread waits on. Results use fixed codes: 4000 for missing input, 9001 when the
 * user cancels or declines, 4002 for errors, and otherwise the failed inner call's own code.
 */
package kakaotalk

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.friend.client.selectFriend
import com.kakao.sdk.friend.client.selectFriendPopup
import com.kakao.sdk.friend.client.selectFriends
import com.kakao.sdk.friend.client.selectFriendsPopup
import com.kakao.sdk.friend.core.PickerClient
import com.kakao.sdk.friend.core.model.OpenPickerFriendRequestParams
import com.kakao.sdk.friend.core.model.SelectedUsers
import com.kakao.sdk.talk.UriUtility
import com.kakao.sdk.talk.model.FollowChannelResult
import com.teltarix.KGTKakaoFriendProfile
import com.teltarix.KGTKakaoProfile
import com.teltarix.KGTKakaoUser
import com.teltarix.KGTPlayer
import com.teltarix.KGTResult
import com.teltarix.R
import concurrent.MutexLock
import core.CoreManager
import openapi.OpenApi
import org.json.simple.JSONObject
import org.json.simple.JSONValue

/**
 * The player's KakaoTalk friends, messages, invitations, channel and message setting.
 */
object KGTFriendLoader {

    /** Opens the channel's follow page; the result comes back through KakaoSchemeActivity. */
    @JvmStatic
    fun addChannel(channelId: Int): KGTResult<Void> {
        // Without a current activity the follow page cannot be opened, so this answers 4000 before
        // any request.
        val activity = CoreManager.getInstance().activity ?: return KGTResult.getResult(4000, "no activity.")
        // The channel lookup supplies the public id that the follow URL needs. If the lookup fails
        // or lacks that field, its own result is passed on.
        val channel = KakaoTalkApi.execute { it.channel(channelId) }
        val publicId = channel.content?.get("channel_public_id")?.asString ?: return KGTResult.getResult(channel)
        val lock = MutexLock.createLock<FollowChannelResult>()
        // The lock is registered before the page opens, so KakaoSchemeActivity finds it when the
        // scheme returns. A later addChannel replaces it, so only one follow waits at a time.
        KakaoSchemeActivity.pendingFollow = lock
        activity.startActivity(Intent(Intent.ACTION_VIEW, UriUtility().followChannelUrl(publicId)))
        lock.lock()
        // KakaoSchemeActivity sets the content before unlocking, which the !! relies on.
        return if (lock.content!!.success) KGTResult.getSuccessResult() else KGTResult.getResult(9001, "the channel was not added.")
    }

    /** The friends who play the game, each a player with its Kakao profile. */
    @JvmStatic
    fun loadFriendPlayers(): KGTResult<MutableList<KGTPlayer>> {
        // The Kakao friend ids are sent to the platform, which answers with a players object keyed
        // by those ids as strings.
        val friends = KakaoTalkApi.execute { it.friends() }
        if (friends.isNotSuccess) return KGTResult.getResult(friends)
        val list = friends.content!!.elements
        val mapped = OpenApi.requestOpenApi("v5/kakao/friends/players", mapOf("idpUserIds" to list.map { it.id.toString() }))
        if (mapped.isNotSuccess) return KGTResult.getResult(mapped)
        val players = (JSONValue.parse(mapped.content) as JSONObject)["players"] as JSONObject
        // Friends missing from players are dropped, so the list holds only friends who have a
        // platform player. For example, friend id 123 matches the key "123". online is true only
        // when the server's value is the boolean true.
        return KGTResult.getSuccessResult(list.mapNotNull { friend ->
            val player = players[friend.id.toString()] as JSONObject? ?: return@mapNotNull null
            KGTPlayer(mapOf(KGTPlayer.KEY_PLAYER_ID to player["playerId"], KGTPlayer.KEY_IS_ONLINE to (player["online"] == true)))
                .apply { idpProfile = KGTKakaoFriendProfile(friend) }
        }.toMutableList())
    }

    @JvmStatic
    fun sendGameMessage(profile: KGTKakaoProfile?, templateId: String?, args: Map<String, String>?): KGTResult<Boolean> {
        // A null profile, or one without a uuid, answers 4000 and sends no request.
        val uuid = profile?.uuid ?: return KGTResult.getResult(4000, "'kakaoProfile' has no uuid.")
        return send(listOf(uuid), templateId, args)
    }

    /**
     * Kakao takes the receivers and the template args as JSON text: listOf("a", "b") becomes
     * ["a","b"]. Retrofit leaves a null args field out of the form.
     */
    private fun send(uuids: List<String>, templateId: String?, args: Map<String, String>?): KGTResult<Boolean> {
        val sent = KakaoTalkApi.execute { it.send(JSONValue.toJSONString(uuids), templateId, args?.let { a -> JSONValue.toJSONString(a) }) }
        return if (sent.isSuccess) KGTResult.getSuccessResult(true) else KGTResult.getResult(sent)
    }

    /**
     * The user picks friends in the friend picker; each gets the invitation message, and the
     * platform counts them as the invitation event's receivers. Closing the picker answers 9001.
     */
    @JvmStatic
    fun sendInviteMessage(activity: Activity, isSingle: Boolean, isPopup: Boolean, templateId: String?, args: Map<String, String>?): KGTResult<List<KGTKakaoUser>> {
        val lock = MutexLock.createLock<Pair<SelectedUsers?, Throwable?>>()
        val params = OpenPickerFriendRequestParams(title = activity.getString(R.string.kakao_picker_title))
        // The picker calls back once with either the users or an error. Both are stored before the
        // unlock so the waiting thread can read them.
        val callback = { users: SelectedUsers?, error: Throwable? ->
            lock.content = users to error
            lock.unlock()
        }
        val client = PickerClient.instance
        // isSingle picks one friend or several, and isPopup picks the popup picker over the
        // full-screen one.
        when {
            isSingle && isPopup -> client.selectFriendPopup(activity, params, callback)
            isSingle -> client.selectFriend(activity, params, callback)
            isPopup -> client.selectFriendsPopup(activity, params, callback)
            else -> client.selectFriends(activity, params, callback)
        }
        lock.lock()
        val (picked, error) = lock.content!!
        // With no selection, a ClientError whose reason is Cancelled means the user closed the
        // picker. Any other error becomes 4002 with the error's text.
        if (picked == null) {
            return if ((error as? ClientError)?.reason == ClientErrorCause.Cancelled) KGTResult.getResult(9001, "the user closed the picker.")
            else KGTResult.getResult(4002, error.toString())
        }
        // A selection with no users still goes through send, with an empty receiver list.
        val users = picked.users.orEmpty()
        val sent = send(users.map { it.uuid }, templateId, args)
        // A failed send keeps its code and message but carries an empty list.
        if (sent.isNotSuccess) return KGTResult.getResult(sent.code, sent.message, emptyList())
        // The invitation report's result is not checked, so it does not change the answer.
        OpenApi.requestOpenApi("v5/kakao/invitation/sent", mapOf("receivers" to users.map { it.uuid }))
        return KGTResult.getSuccessResult(users.map { KGTKakaoUser(mapOf("uuid" to it.uuid, "idpUserId" to it.id?.toString(), "nickname" to it.profileNickname)) })
    }

    /** Shows the user's setting of game messages; the setting after the window closes is kept and answered. */
    @JvmStatic
    fun showSetting(activity: Activity?): KGTResult<Boolean> {
        activity ?: return KGTResult.getResult(4000, "'activity' is null.")
        val current = KakaoTalkApi.execute { it.messageSetting() }
        var allowed = current.content?.get("allowed")?.asBoolean ?: return KGTResult.getResult(current)
        // The lock's content becomes true only when OK is pressed. Any dismissal (OK, back or an
        // outside touch) unlocks it.
        val chosen = MutexLock.createLock<Boolean>()
        // The checkbox updates allowed on the UI thread, and this thread reads it after the dialog
        // closes.
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(R.string.teltarix_message_setting_title)
                .setMultiChoiceItems(arrayOf(activity.getString(R.string.teltarix_message_setting_allow)), booleanArrayOf(allowed)) { _, _, checked -> allowed = checked }
                .setPositiveButton(android.R.string.ok) { _, _ -> chosen.content = true }
                .setOnDismissListener { chosen.unlock() }
                .show()
        }
        chosen.lock()
        // If the dialog closed without OK, nothing is saved and the setting read before the dialog
        // is answered.
        if (chosen.content != true) return KGTResult.getSuccessResult(current.content!!.get("allowed").asBoolean)
        // After OK the checked value is saved even if unchanged, and the setting the server
        // returns is answered.
        val saved = KakaoTalkApi.execute { it.setMessageSetting(allowed) }
        return if (saved.isSuccess) KGTResult.getSuccessResult(saved.content!!.get("allowed").asBoolean) else KGTResult.getResult(saved)
    }
}
