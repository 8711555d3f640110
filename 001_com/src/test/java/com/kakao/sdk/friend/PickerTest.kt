/*
 * Robolectric tests of the friend and chat picker against a stub server. Before each test the stub
 * gets a device user with three friends and one multi chat, the SDK is pointed at the stub, and a
 * token is taken from the stub's OAuth endpoint. awaitPick starts a picker with a callback, drives
 * the picker screen when told to, and waits for the answer. The tests cover full, popup, chat, tab
 * and embedded pickers, checks on parameters made before any request, the shared requester in
 * PickerManagerHolder, and conversion helpers with a parcel round trip.
 */
package com.kakao.sdk.friend

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.widget.Button
import android.widget.ListView
import com.kakao.sdk.auth.TokenManager
import com.kakao.sdk.auth.network.kapiWithOAuthNoLog
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.common.model.ServerHosts
import com.kakao.sdk.friend.client.selectFriendPopup
import com.kakao.sdk.friend.client.selectFriends
import com.kakao.sdk.friend.core.EventResult
import com.kakao.sdk.friend.core.FriendsResponse
import com.kakao.sdk.friend.core.PickerClient
import com.kakao.sdk.friend.core.PickerManager
import com.kakao.sdk.friend.core.internal.InternalChatParams
import com.kakao.sdk.friend.core.internal.InternalFriendsParams
import com.kakao.sdk.friend.core.internal.InternalTabParams
import com.kakao.sdk.friend.core.internal.PickerViewType
import com.kakao.sdk.friend.core.manager.PickerManagerHolder
import com.kakao.sdk.friend.core.model.OpenPickerFriendRequestParams
import com.kakao.sdk.friend.core.model.PickerChatFilter
import com.kakao.sdk.friend.core.model.PickerChatSelectionType
import com.kakao.sdk.friend.core.model.PickerFriendFilter
import com.kakao.sdk.friend.core.model.PickerOrientation
import com.kakao.sdk.friend.core.model.SelectedUsers
import com.kakao.sdk.friend.core.model.ViewAppearance
import com.kakao.sdk.friend.core.network.FriendApi
import com.kakao.sdk.friend.core.network.UserScopeApi
import com.kakao.sdk.friend.core.network.model.PickerUsers
import com.kakao.sdk.friend.core.request.KakaoApiError
import com.kakao.sdk.friend.core.util.ParameterConverter
import com.kakao.sdk.friend.core.util.ParameterConverter.toChatParams
import com.kakao.sdk.friend.core.util.ParameterConverter.toFriendsParams
import com.kakao.sdk.friend.core.util.ParameterConverter.toInternalParams
import com.kakao.sdk.friend.core.util.StringUtils
import com.kakao.sdk.friend.core.view.PickerActivity
import com.kakao.sdk.network.ApiFactory
import com.teltarix.R
import com.teltarix.SdkTest
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.KakaoServer

class PickerTest : SdkTest() {
    private lateinit var kakao: KakaoServer

    @Before
    fun kakaoUsers() {
        kakao = KakaoServer(server)
        kakao.addUser(KakaoServer.User(1, "Me Myself"))
        // Alice, Bob and Carol get ids 2, 3 and 4 and become friends of user 1; only Carol (i ==
        // 2) is in JP.
        listOf("Alice", "Bob", "Carol").forEachIndexed { i, name -> kakao.addUser(KakaoServer.User(2L + i, name, if (i == 2) "JP" else "KR")) }
        (2L..4L).forEach { kakao.befriend(1, it) }
        // Carol, id 4, is the only favorite, which is why she leads the list when favorites are
        // shown.
        kakao.users.getValue(1).favorites.add(4)
        // Chat 70 holds users 1, 2 and 3, so its members besides the device user are Alice and
        // Bob.
        kakao.chats.add(KakaoServer.Chat(70, "Guild", "multi", listOf(1, 2, 3)))
        kakao.deviceUser = 1
        // Every Kakao host points at the stub server over plain http.
        KakaoSdk.init(activity, "appkey", ServerHosts(kapi = server.hostAndPort, kauth = server.hostAndPort, apps = server.hostAndPort, scheme = "http"))
        // The token comes straight from the stub's token endpoint, without any login screen, and
        // is installed for the API calls.
        val body = OkHttpClient().newCall(Request.Builder().url("${server.url}/oauth/token").post("".toRequestBody()).build()).execute().body!!.string()
        TokenManager.accessToken = (JSONValue.parse(body) as JSONObject)["access_token"] as String
    }

    /**
     * Each call builds a new manager, which newManagersRepointTheSharedRequester shows also
     * repoints the shared requester.
     */
    private fun manager() = PickerManager(ApiFactory.kapiWithOAuthNoLog.create(FriendApi::class.java), ApiFactory.kapiWithOAuthNoLog.create(UserScopeApi::class.java))

    /**
     * start receives a callback that records the result and the error. pick, when it is not null,
     * drives the picker screen before the wait; embedded pickers pass null because they have no
     * screen.
     */
    private fun <T> awaitPick(start: ((T?, Throwable?) -> Unit) -> Unit, pick: ((PickerActivity, ListView) -> Unit)?): Pair<T?, Throwable?> {
        var answer: Pair<T?, Throwable?>? = null
        start { r, e -> answer = r to e }
        if (pick != null) pickIn(pick = pick)
        // Waits until the callback has stored an answer.
        waitFor { answer != null }
        return answer!!
    }

    @Test
    fun severalFriendsUpToTheMost() {
        // min and max are both 2, so exactly two friends must be picked.
        val (users, _) = awaitPick<SelectedUsers>({ cb -> PickerClient.instance.selectFriends(activity, OpenPickerFriendRequestParams(maxPickableCount = 2, minPickableCount = 2), cb) }) { screen, list ->
            assertEquals("Carol", list.adapter.getItem(0)) // favorite first; all profiles shown
            click(list, 0)
            // With one row checked and a minimum of 2, confirm stays disabled.
            assertFalse(screen.requireViewById<Button>(R.id.picker_confirm).isEnabled)
            // Row 0 is Carol and row 1 is Alice; that reaches the maximum of 2, so Bob at row 2
            // stays unchecked and the answer is uuid-4 then uuid-2.
            click(list, 1, 2)
            assertEquals(2, list.checkedItemCount)
            confirm(screen)
        }
        assertEquals(listOf("uuid-4", "uuid-2"), users!!.users!!.map { it.uuid })
    }

    @Test
    fun aPickerTurnedBeforeThePickAnswersOnceWithThePick() {
        val answers = mutableListOf<SelectedUsers?>()
        PickerClient.instance.selectFriends(activity, OpenPickerFriendRequestParams()) { users, _ -> answers.add(users) }
        pickIn(turned = true) { screen, list -> click(list, 0); confirm(screen) }
        waitFor { answers.any { it != null } }
        // The list must hold exactly one non-null answer; an extra callback or a null one fails
        // the map or the equality.
        assertEquals(listOf("uuid-4"), answers.map { it!!.users!!.single().uuid })
    }

    @Test
    fun oneFriendInAPopupOrClosingIt() {
        // Without the friends scope, nicknames are shown masked.
        kakao.users.getValue(1).agreedFriendsScope = false
        val (user, _) = awaitPick<SelectedUsers>({ cb -> PickerClient.instance.selectFriendPopup(activity, OpenPickerFriendRequestParams(showFavorite = false), cb) }) { screen, list ->
            assertEquals("Al***", list.adapter.getItem(0)) // no "friends" scope: masked
            // Favorites are off here, so rows run Alice, Bob, Carol, and row 1 is Bob, uuid-3.
            click(list, 1)
            confirm(screen)
        }
        assertEquals("uuid-3", user!!.users!!.single().uuid)
        // Finishing the screen without a pick answers with a Cancelled client error.
        val (_, error) = awaitPick<SelectedUsers>({ cb -> PickerClient.instance.selectFriendPopup(activity, OpenPickerFriendRequestParams(), cb) }) { screen, _ -> screen.finish() }
        assertEquals(ClientErrorCause.Cancelled, (error as ClientError).reason)
    }

    /**
     * The filters default to multi chats only, which admits the Guild chat.
     */
    private fun chatParams(filters: List<PickerChatFilter>? = listOf(PickerChatFilter.MULTI)) = InternalChatParams(PickerChatSelectionType.CHAT, "Chats", filters, ViewAppearance.DARK,
        PickerOrientation.PORTRAIT, true, null, false, 1, 1)

    @Test
    fun chatsAndTabs() {
        var chat: EventResult? = null
        // Picking row 0 selects Guild, the only multi chat.
        manager().startActivityForChat(activity, PickerViewType.FULL, chatParams()) { _, result, _ -> chat = result }
        pickIn { screen, list -> click(list, 0); confirm(screen) }
        waitFor { chat != null }
        assertEquals("Guild", chat!!.selectedChat!!.title)

        var tab: EventResult? = null
        val tabs = InternalTabParams("Invite", ViewAppearance.LIGHT, PickerOrientation.AUTO, true, null, true, 3, 1, InternalFriendsParams(), chatParams(null))
        manager().startActivityForTab(activity, PickerViewType.POPUP, tabs) { _, result, _ -> tab = result }
        pickIn { screen, list ->
            screen.requireViewById<Button>(R.id.picker_tab_chats).performClick()
            click(list, 0)
            confirm(screen)
        }
        waitFor { tab != null }
        assertEquals(70L, tab!!.selectedChat!!.id)
    }

    @Test
    fun embeddedPickersGiveTheirData() {
        // The lowercase kr still matches the stub's KR, and Carol, who is in JP, is left out, so
        // Alice and Bob remain.
        val params = InternalFriendsParams(friendFilter = PickerFriendFilter.NONE, countryCodeFilters = listOf("kr"))
        val (multi, _) = awaitPick<FriendsResponse>({ cb -> manager().createEmbedMultiFriendPicker(params, null, null, cb) }, null)
        assertEquals(listOf("Alice", "Bob"), multi!!.friends.elements.map { it.profileNickname })
        val (single, _) = awaitPick<FriendsResponse>({ cb -> manager().createEmbedSingleFriendPicker(InternalFriendsParams(), null, null, cb) }, null)
        // The single picker reports isSingle and counts all three friends.
        assertTrue(single!!.isSingle && single.friends.totalCount == 3)
        val (members, _) = awaitPick<FriendsResponse>({ cb -> manager().createEmbedSingleChatMemberPicker(70, InternalFriendsParams(), false, cb) }, null)
        assertEquals(listOf("uuid-2", "uuid-3"), members!!.friends.elements.map { it.uuid })
    }

    @Test
    fun invalidParamsFailBeforeAnyRequestAndAFailedRequest() {
        val before = server.requestCount
        // A minimum of 5 above a maximum of 2 is rejected.
        val (_, tooMany) = awaitPick<SelectedUsers>({ cb -> manager().startActivityForFriend(activity, false, PickerViewType.FULL, InternalFriendsParams(minPickableCount = 5, maxPickableCount = 2), callback = cb) }, null)
        assertEquals(ClientErrorCause.IllegalArgument, (tooMany as ClientError).reason)
        // A single picker (true) with a minimum of 2 is rejected too.
        val (_, single) = awaitPick<SelectedUsers>({ cb -> manager().startActivityForFriend(activity, true, PickerViewType.FULL, InternalFriendsParams(minPickableCount = 2), callback = cb) }, null)
        assertEquals(ClientErrorCause.IllegalArgument, (single as ClientError).reason)
        // The request count has not changed, so both checks ran before any network call.
        assertEquals(before, server.requestCount)

        // The stub does not know this token and answers 401, which comes back as a KakaoApiError.
        TokenManager.accessToken = "expired"
        val (_, failed) = awaitPick<FriendsResponse>({ cb -> manager().createEmbedMultiFriendPicker(InternalFriendsParams(), null, null, cb) }, null)
        assertEquals(401, (failed as KakaoApiError).statusCode)
    }

    @Test
    fun newManagersRepointTheSharedRequester() {
        manager()
        val requester = PickerManagerHolder.requester!!
        val api = ApiFactory.kapiNoLog.create(FriendApi::class.java)
        PickerManager(api, ApiFactory.kapiNoLog.create(UserScopeApi::class.java))
        // The holder keeps the same requester object across managers, and only its friendApi is
        // swapped for the newest one.
        assertSame(requester, PickerManagerHolder.requester)
        assertSame(api, requester.friendApi)
    }

    @Test
    fun conversionsMaskingAndParcels() {
        // abcd keeps two letters and masks two; abc keeps its first and last letters and masks the
        // middle; a single letter and the empty string stay as they are.
        assertEquals(listOf("ab**", "a*c", "a", ""), listOf("abcd", "abc", "a", "").map { StringUtils.maskNickname(it) })
        val defaults = OpenPickerFriendRequestParams(title = "T").toInternalParams()
        // Params left unset convert to max 30, min 1 and search on.
        assertEquals(listOf(30, 1, true), listOf(defaults.maxPickableCount, defaults.minPickableCount, defaults.enableSearch))
        val tabs = InternalTabParams("Tab", ViewAppearance.DARK, PickerOrientation.LANDSCAPE, false, null, true, 5, 2,
            InternalFriendsParams(showFavorite = false), chatParams())
        // The friends tab takes the tab's title and max (5) but keeps its own showFavorite false.
        assertEquals(listOf("Tab", 5, false), with(tabs.toFriendsParams()) { listOf(title, maxPickableCount, showFavorite) })
        // The chat tab takes the tab's appearance and min (2) while keeping its own selection
        // type.
        assertEquals(listOf(PickerChatSelectionType.CHAT, ViewAppearance.DARK, 2), with(tabs.toChatParams()) { listOf(selectionType, viewAppearance, minPickableCount) })
        assertEquals(PickerOrientation.LANDSCAPE, with(ParameterConverter) { tabs.toViewSettingParams() }.orientation)
        // A Bundle that holds no view settings throws IllegalArgumentException.
        assertTrue(runCatching { with(ParameterConverter) { Bundle().toViewSettingParams() } }.exceptionOrNull() is IllegalArgumentException)

        var users: PickerUsers? = null
        // The embedded answer is copied into PickerUsers, the parcelable form.
        manager().createEmbedMultiFriendPicker(InternalFriendsParams(), null, null) { r, _ -> users = r?.let { PickerUsers(it.displayAllProfile, it.me!!, it.friends) } }
        waitFor { users != null }
        val parcel = Parcel.obtain()
        users!!.writeToParcel(parcel, 0)
        // Rewinds the parcel, since the read would otherwise start where the write ended.
        parcel.setDataPosition(0)
        // The copy read back must equal the one written.
        assertEquals(users, PickerUsers.CREATOR.createFromParcel(parcel))
        assertNotNull(users!!.me)
    }
}
