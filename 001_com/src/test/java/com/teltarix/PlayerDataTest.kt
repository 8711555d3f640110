/*
 * Checks the player data that depends on a login, that is, the payment user id, custom properties,
 * the my-page link, push options and agreements, mostly both by direct call and over the bridge.
 * login adds a Google account, starts the app and logs in, and noAccounts removes the accounts
 * after each test. What the SDK sent is read back from the server's single player, and agreements
 * are also checked before any login.
 */
package com.teltarix

import android.app.NotificationManager
import android.content.Intent
import androidx.credentials.CredentialManager
import com.teltarix.KGTIdpProfile.KGTIdpCode
import com.teltarix.KGTPlayer.KGTPushOption
import org.json.simple.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.PlatformServer

class PlayerDataTest : SdkTest() {
    private fun login() {
        CredentialManager.addDeviceAccount("g-5", "five@example.com")
        startApp()
        await<Void> { KGTPlayer.login(activity, KGTIdpCode.Google, it) }
    }

    private val serverPlayer get() = server.players.single()

    @After
    fun noAccounts() = CredentialManager.removeDeviceAccounts()

    private fun result(uri: String, params: Map<String, Any?> = emptyMap()) = (bridge(uri, params)["content"] as JSONObject)["result"]

    @Test
    fun paymentUserIdCustomPropertiesAndMyPage() {
        login()
        assertEquals(serverPlayer.paymentUserId, await<String> { KGTPlayer.paymentUserId(it) }.content)
        assertEquals(serverPlayer.paymentUserId, result("Player.paymentUserId"))

        // The level is sent as the number 12 and stored as the string "12", both on the server and
        // in the current player.
        assertEquals(200L, bridge("Player.setCustomProperties", mapOf("properties" to mapOf("level" to 12)))["code"])
        assertEquals(mapOf("level" to "12"), serverPlayer.customProperty)
        assertEquals(mapOf("level" to "12"), KGTPlayer.currentPlayer!!.getCustomProperties())

        assertEquals(200, await<Void> { KGTPlayer.openMyPage(activity, it) }.code)
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // My page opens as a view intent to /mypage/ plus the player id, under the server URL.
        assertEquals("${server.url}/mypage/${serverPlayer.id}", page.dataString)
        assertEquals(200L, bridge("Player.openMyPage")["code"])
    }

    @Test
    fun pushOptionsForBothOptions() {
        login()
        // Right after login, the Player option is on and the Night option is off.
        assertTrue(KGTPlayer.isEnablePush(KGTPushOption.Player))
        assertFalse(KGTPlayer.isEnablePush(KGTPushOption.Night))
        assertEquals(200, await<Void> { KGTPlayer.enablePush(KGTPushOption.Night, true, it) }.code)
        // Enabling Night is stored on the server under the lower-case key "night".
        assertEquals(true, serverPlayer.pushOptions["night"])
        assertTrue(KGTPlayer.isEnablePush(KGTPushOption.Night))
        // The bridge names the option in lower case; turning player off is read back as false.
        assertEquals(200L, bridge("Player.enablePush", mapOf("pushOption" to "player", "enable" to false))["code"])
        assertEquals(false, result("Player.isEnablePush", mapOf("pushOption" to "player")))

        // With notifications turned off for the app, isEnablePush reports false even for the Night
        // option that was enabled above.
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertFalse(KGTPlayer.isEnablePush(KGTPushOption.Night))
    }

    @Test
    fun pushNeedsTheFeatureAndALogin() {
        // Without a login, push, the payment user id and custom properties all give 3002.
        assertEquals(3002, await<Void> { KGTPlayer.enablePush(KGTPushOption.Player, true, it) }.code)
        assertEquals(3002, await<String> { KGTPlayer.paymentUserId(it) }.code)
        assertEquals(3002L, bridge("Player.setCustomProperties", mapOf("properties" to mapOf("a" to "b")))["code"])
        // Adding the app again with the push feature off makes enablePush give 5001 after login
        // and leaves the option off.
        server.addApp(PlatformServer.App(APP_ID, SECRET, features = mapOf("push" to false)))
        login()
        assertEquals(5001, await<Void> { KGTPlayer.enablePush(KGTPushOption.Player, true, it) }.code)
        assertFalse(KGTPlayer.isEnablePush(KGTPushOption.Player))
    }

    @Test
    fun agreementsAreKeptAndSentAtLoginOrAtOnce() {
        assertNull(KGTAgreement.getAgreement(activity))
        // "true" for night is a string, not a boolean, and comes back as false; only terms is kept
        // as true.
        assertEquals(200L, bridge("Agreement.setAgreement", mapOf("agreementDic" to mapOf("terms" to true, "night" to "true")))["code"])
        assertEquals(mapOf("terms" to true, "night" to false), result("Agreement.getAgreement"))

        // Agreements kept before login reach the server at login, and the player then reports them
        // as strings.
        login()
        assertEquals(mapOf("terms" to true, "night" to false), serverPlayer.agreement)
        assertEquals(mapOf("terms" to "true", "night" to "false"), KGTPlayer.currentPlayer!!.getAgreements())

        // Once logged in, a new agreement is sent at once and replaces the server copy, which
        // waitFor polls for.
        KGTAgreement.setAgreement(activity, mapOf("terms" to false))
        waitFor { serverPlayer.agreement == mapOf("terms" to false) }
    }
}
