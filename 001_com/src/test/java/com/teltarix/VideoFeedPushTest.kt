/*
 * Robolectric tests of three things: the video feed's reward flag, push messages turned into
 * notifications, and how a push token reaches the server. The feed test puts one video on the
 * server before login and opens it through the in-app list. It then checks the reward flag through
 * both KGTVideoFeed and the bridge while the server's pending rewards change. The push tests call
 * KGTFirebaseMsgService directly and read the posted notifications from the NotificationManager
 * shadow.
 */
package com.teltarix

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import androidx.credentials.CredentialManager
import com.google.firebase.messaging.RemoteMessage
import com.teltarix.KGTIdpProfile.KGTIdpCode
import com.teltarix.push.KGTFirebaseMsgService
import org.json.simple.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class VideoFeedPushTest : SdkTest() {
    private fun login() {
        CredentialManager.addDeviceAccount("g-11", "eleven@example.com")
        startApp()
        await<Void> { KGTPlayer.login(activity, KGTIdpCode.Google, it) }
    }

    @After
    fun noAccounts() = CredentialManager.removeDeviceAccounts()

    /**
     * A getter, so each read lists the notifications posted so far.
     */
    private val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun anOpenedVideoLeavesARewardUntilGranted() {
        server.videoFeed.add(mapOf("id" to "v1", "title" to "Trailer", "url" to "https://video.example/v1"))
        login()
        assertEquals(false, await<Boolean> { KGTVideoFeed.hasPendingReward(it) }.content)
        // Clicking the list's first item opens v1: the call returns its id and starts a view of
        // its URL. After that, the reward flag stays true until the server's pending rewards are
        // cleared.
        val shown = await<String>({ shadowOf(it as AlertDialog).clickOnItem(0) }) { KGTVideoFeed.showInApp(activity, it) }
        assertEquals("v1", shown.content)
        assertEquals("https://video.example/v1", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(true, (bridge("VideoFeed.hasPendingReward")["content"] as JSONObject)["result"])
        server.players.single().pendingRewards.clear()
        assertEquals(false, await<Boolean> { KGTVideoFeed.hasPendingReward(it) }.content)
        // Cancelling the list ends with 9001, which comes back as a Long in the bridge answer.
        assertEquals(9001L, bridge("VideoFeed.showInApp", onDialog = { it.cancel() })["code"])
    }

    @Test
    fun platformMessagesBecomeNotifications() {
        val service = Robolectric.buildService(KGTFirebaseMsgService::class.java).create().get()
        // A message without the zinny key posts nothing. With it, a notification goes to
        // PUSH_CHANNEL with the message's title.
        service.onMessageReceived(RemoteMessage("sender", mapOf("title" to "Other")))
        assertEquals(0, notifications.size)
        service.onMessageReceived(RemoteMessage("sender", mapOf("zinny" to "1", "title" to "Event", "message" to "Starts now")))
        val posted = notifications.single()
        assertEquals(KGTPlayer.PUSH_CHANNEL, posted.channelId)
        assertEquals("Event", posted.extras.getString(Notification.EXTRA_TITLE))
        val own = Notification.Builder(activity, "game").setContentTitle("Mine").setSmallIcon(android.R.drawable.stat_notify_chat).build()
        // When given a notification of its own, the service posts that one instead of one built
        // from the data.
        service.onMessageReceived(RemoteMessage("sender", mapOf("zinny" to "1")), own)
        assertEquals("Mine", notifications.last().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun aNewTokenIsSentAtTheNextLoginOrAtOnce() {
        val service = Robolectric.buildService(KGTFirebaseMsgService::class.java).create().get()
        // A token that arrives before login is held and sent at login; once the player is logged
        // in, a new token reaches the server at once.
        service.onNewToken("token-1")
        login()
        assertEquals("token-1", server.players.single().pushToken)
        service.onNewToken("token-2")
        assertEquals("token-2", server.players.single().pushToken)
    }
}
