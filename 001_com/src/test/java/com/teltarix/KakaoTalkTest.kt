/*
 * Checks the Kakao login and the KakaoTalk, KakaoInvitation and channel calls against a
 * KakaoServer that shares the PlatformServer, most through the direct API and some through the
 * bridge as well. Before each test, kakaoLogin seeds three Kakao users, befriends user 1 with
 * users 2 and 3, gives only user 2 a platform player, makes user 1 the device user and logs in.
 * Friend lists therefore hold only p2 until a test adds p3. Robolectric records started activities
 * without launching them, so the invite and channel tests open the picker screen and
 * KakaoSchemeActivity themselves to finish the pending calls.
 */
package com.teltarix

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.teltarix.KGTIdpProfile.KGTIdpCode
import kakaotalk.KakaoSchemeActivity
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.KakaoServer
import stubs.server.PlatformServer

class KakaoTalkTest : SdkTest() {
    private lateinit var kakao: KakaoServer

    /**
     * Creates player p<kakaoId> for the app, links it to that Kakao id under "Kakao", and adds it
     * to the server, so that Kakao user counts as a player; e.g. kakaoPlayer(3) makes p3.
     */
    private fun kakaoPlayer(kakaoId: Long) = PlatformServer.Player("p$kakaoId", APP_ID, 1L).also {
        it.idpAccounts.add("Kakao" to kakaoId.toString())
        server.players.add(it)
    }

    @Before
    fun kakaoLogin() {
        kakao = KakaoServer(server)
        kakao.addUser(KakaoServer.User(1, "Me"))
        kakao.addUser(KakaoServer.User(2, "Player Friend"))
        kakao.addUser(KakaoServer.User(3, "New Friend"))
        kakao.befriend(1, 2)
        kakao.befriend(1, 3)
        kakaoPlayer(2)
        kakao.deviceUser = 1
        startApp()
        assertEquals(200, await<Void> { KGTPlayer.login(activity, KGTIdpCode.Kakao, it) }.code)
    }

    /**
     * Returns content.result of a bridge answer; the cast to JSONObject is unchecked, so it only
     * suits calls that answer with a content object.
     */
    private fun result(uri: String, params: Map<String, Any?> = emptyMap()) = (bridge(uri, params)["content"] as JSONObject)["result"]

    @Test
    fun profileAndFriendsWhoPlay() {
        assertTrue(KGTPlayer.currentPlayer!!.idpProfile is KGTKakaoProfile)
        assertEquals("Me", await<KGTKakaoTalkProfile> { KGTKakaoTalk.talkProfile(it) }.content!!.nickname)
        assertEquals("KR", (result("KakaoTalk.talkProfile") as JSONObject)["countryISO"])

        val friends = await<List<KGTPlayer>> { KGTKakaoTalk.friends(it) }.content!!
        // User 3 is a friend too, but has no player, so only p2 comes back.
        assertEquals(listOf("p2"), friends.map { it.playerId }) // the friend who does not play is left out
        assertEquals("Player Friend", (friends.single().idpProfile as KGTKakaoFriendProfile).nickname)
        assertEquals("p2", friends.single().idpProfile!![KGTPlayer.KEY_PLAYER_ID])
        // Over the bridge the friends come as a JSON array; its one entry is p2, reported offline.
        val listed = (result("KakaoTalk.friends") as JSONArray).single() as JSONObject
        assertEquals(false, listed["isOnline"])
    }

    @Test
    fun gameMessagesAndInvitations() {
        // The friend is built by hand; the uuid is put as a map entry, and it is the address the
        // message reaches, as kakao.messages shows below.
        val friend = KGTKakaoFriendProfile("2", "Player Friend", null, true, false).apply { put("uuid", "uuid-2") }
        assertEquals(true, await<Boolean> { KGTKakaoTalk.sendGameMessage(friend, "t1", mapOf("gift" to "gem"), it) }.content)
        // The bridged form takes the friend as a plain map that holds just the uuid.
        assertEquals(true, result("KakaoTalk.sendGameMessage", mapOf("kakaoProfile" to mapOf("uuid" to "uuid-2"), "templateId" to "t2")))
        // Both sends reach the Kakao server in call order, each addressed to uuid-2 only.
        assertEquals(listOf("t1" to listOf("uuid-2"), "t2" to listOf("uuid-2")), kakao.messages.map { it.templateId to it.to })

        var invited: KGTResult<List<KGTKakaoUser>>? = null
        // The callback is kept in a variable because the picker has to be driven before the call
        // can end.
        KGTKakaoTalk.sendInviteMessage(activity, true, true, "invite", null) { invited = it }
        // Clicking item 1 and confirming picks one receiver, which comes back as uuid-3.
        pickIn { screen, list -> click(list, 1); confirm(screen) }
        waitFor { invited != null }
        assertEquals(listOf("uuid-3"), invited!!.content!!.map { it.uuid })
        // Event 1 counts one receiver and no joiners, because user 3 has no player yet.
        assertEquals(mapOf("totalReceiversCount" to 1L, "joinersCount" to 0L), result("KakaoInvitation.receiversCount", mapOf("eventId" to 1)))
        // Once user 3 has a player, the invited receiver counts as a joiner: joiners lists p3 and
        // joinersCount is 1.
        kakaoPlayer(3)
        assertEquals(listOf("p3"), await<MutableList<KGTPlayer>> { KGTKakaoInvitation.joiners(1, it) }.content!!.map { it.playerId })
        assertEquals(1, await<KGTKakaoInvitation.KGTInvitationReceviersCountResponse> { KGTKakaoInvitation.receiversCount(1, it) }.content!!.joinersCount)
    }

    @Test
    fun inviteNeedsARunningActivityAndAPick() {
        // A null activity gives 4000.
        assertEquals(4000, await<List<KGTKakaoUser>> { KGTKakaoTalk.sendInviteMessage(null, false, false, "invite", null, it) }.code)
        var closed: KGTResult<*>? = null
        KGTKakaoTalk.sendInviteMessage(activity, false, false, "invite", null) { closed = it }
        // Finishing the picker without confirming ends the invite with 9001.
        pickIn { screen, _ -> screen.finish() }
        waitFor { closed != null }
        assertEquals(9001, closed!!.code)
        // With the activity finishing, a new invite gives 4000, just like the null case.
        activity.finish()
        assertEquals(4000, await<List<KGTKakaoUser>> { KGTKakaoTalk.sendInviteMessage(activity, true, false, "invite", null, it) }.code)
    }

    @Test
    fun messageSettingIsShownAndKept() {
        // Clicking list item 0 and then the positive button turns the message setting off, both in
        // the result and for user 1 on the Kakao server.
        val off = await<Boolean>({ dialog ->
            (dialog as AlertDialog).listView.performItemClick(dialog.listView, 0, 0)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }) { KGTKakaoTalk.showSetting(activity, it) }
        assertEquals(false, off.content)
        assertEquals(false, kakao.users.getValue(1).messageSetting)
        // Cancelling the dialog shown by the bridged call answers result false.
        assertEquals(false, (bridge("KakaoTalk.showSetting", onDialog = { it.cancel() })["content"] as JSONObject)["result"])
    }

    /** addChannel's page, opened exactly as the SDK built it; the user takes its link named [link]. */
    private fun addChannel(channelId: Int, link: String): KGTResult<Void> {
        var added: KGTResult<Void>? = null
        KGTKakaoTalk.addChannel(channelId) { added = it }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var page: Intent? = null
        // The page may be started from the activity or from the application, so both shadows are
        // polled; the first intent found is kept in page.
        waitFor { (shadowOf(activity).nextStartedActivity ?: app.nextStartedActivity)?.also { page = it } != null }
        // Redirects are not followed, so the Location header of the chosen link can be read and
        // passed on as the app-scheme URI.
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        val url = page!!.dataString!!.toHttpUrl()
        val html = browser.newCall(Request.Builder().url(url).build()).execute().body!!.string()
        // Takes the href of the anchor whose text is link, e.g. "Add"; the text has to follow the
        // quote and > directly.
        var back = Regex("href=\"([^\"]*)\">$link<").find(html)!!.groupValues[1]
        // A relative href is resolved against the page URL and requested once, and its redirect
        // target replaces back; if resolve gives null, back is kept as it stands.
        url.resolve(back)?.let { back = browser.newCall(Request.Builder().url(it).build()).execute().header("Location")!! }
        // Starting KakaoSchemeActivity with that URI is what ends the pending addChannel call.
        Robolectric.buildActivity(KakaoSchemeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(back))).setup()
        waitFor { added != null }
        return added!!
    }

    @Test
    fun channelFollowReturnsThroughTheAppScheme() {
        // Taking "Add" on channel 77 gives 200, and "Not now" on 78 gives 9001.
        assertEquals(200, addChannel(77, "Add").code)
        assertEquals(9001, addChannel(78, "Not now").code)
        // Only the added channel is recorded, for Kakao user 1, with the id written as "_77".
        assertEquals(listOf(1L to "_77"), kakao.follows)
        assertEquals(4001L, bridge("KakaoTalk.addChannel")["code"]) // no channelId
    }

    @Test
    fun kakaoProfilesFromEachConstructor() {
        // recommended is given as 1 and allowed_msg as true, and both read back as true; id is
        // stored under the idpUserId key.
        val json = JSONObject(mapOf("id" to "9", "uuid" to "u9", "profile_nickname" to "Nine", "recommended" to 1, "allowed_msg" to true))
        val fromJson = KGTKakaoFriendProfile(json)
        assertEquals(listOf("9", "Nine", true, true), listOf(fromJson["idpUserId"], fromJson.nickname, fromJson.isRecommended, fromJson.isAllowedMessage))
        // A null JSON object still builds a profile, with isRecommended false.
        assertEquals(false, KGTKakaoFriendProfile(null as JSONObject?).isRecommended)
        val friend = com.kakao.sdk.talk.model.Friend(5, "u5", "Five", null, false, true)
        // Built from a Kakao SDK Friend, the profile holds the id as the string "5" and
        // isAppRegistered as true.
        assertEquals(listOf("5", true), KGTKakaoFriendProfile(friend).let { listOf(it["idpUserId"], it.isAppRegistered) })
        // A profile built from a map that holds no rank reports recommendRank -1.
        assertEquals(-1, KGTKakaoProfile(mutableMapOf("memberKey" to "m")).recommendRank)
    }
}
