/*
 * Checks login, connect, logout, unregister and the restart through the saved idp, with Google
 * credential accounts and Play Games state arranged before each call. account adds one Google
 * account and starts the app. noAccounts resets the credential and Play Games switches, which are
 * shared objects and would carry into the next test. The login and press helpers wrap await, so a
 * dialog that opens during a call can be answered by clicking one of its buttons.
 */
package com.teltarix

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.credentials.CredentialManager
import com.google.android.gms.games.PlayGames
import com.teltarix.KGTIdpProfile.KGTIdpCode
import core.CoreManager
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlayerLoginTest : SdkTest() {
    @Before
    fun account() {
        CredentialManager.addDeviceAccount("g-1", "one@example.com")
        startApp()
    }

    @After
    fun noAccounts() {
        CredentialManager.removeDeviceAccounts()
        CredentialManager.providerMissing = false
        PlayGames.devicePlayerId = null
        PlayGames.authenticated = false
        PlayGames.cancelNext = false
    }

    /**
     * Logs in with code, or with null to get the choice dialog, and answers any dialog with
     * onDialog.
     */
    private fun login(code: KGTIdpCode?, onDialog: ((Dialog) -> Unit)? = null) = await<Void>(onDialog) { KGTPlayer.login(activity, code, it) }

    /**
     * Makes a dialog answer that clicks the given AlertDialog button.
     */
    private fun press(button: Int): (Dialog) -> Unit = { (it as AlertDialog).getButton(button).performClick() }

    /**
     * Puts a Play Games app id into the app's manifest metadata and sets a device player id, pg-7.
     */
    private fun allowPlayGames() {
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("com.google.android.gms.games.APP_ID", "100001") }
        PlayGames.devicePlayerId = "pg-7"
    }

    @Test
    fun loginWithGoogleGivesTheCurrentPlayer() {
        // A Google login with one device account gives the player the server links to g-1.
        assertEquals(200, login(KGTIdpCode.Google).code)
        assertTrue(KGTPlayer.isLoggedIn)
        val player = KGTPlayer.currentPlayer!!
        assertEquals(server.playerOf("Google", "g-1")!!.id, player.playerId)
        // memberKey is "member-" plus the player id, and the nickname is "Player " plus the player
        // id.
        assertEquals("member-${player.playerId}", player.memberKey)
        assertEquals("Player ${player.playerId}", player.playerNickname)
        assertEquals(listOf(KGTIdpCode.Google), player.getConnectedIdpList())
        assertEquals("g-1", (player.idpProfile as KGTGoogleProfile)["idpUserId"])
        assertTrue(player.registTime > 0 && player.isOnline)

        // The bridge reports the same player, login state and access token as the direct API.
        val content = bridge("Player.currentPlayer")["content"] as JSONObject
        assertEquals(player.playerId, (content["result"] as JSONObject)["playerId"])
        assertEquals(true, (bridge("Player.isLoggedIn")["content"] as JSONObject)["result"])
        assertEquals(KGTPlayer.accessToken, (bridge("Player.accessToken")["content"] as JSONObject)["result"])
    }

    @Test
    fun loginThroughTheChoiceDialogOrClosingIt() {
        // The dialog items follow KGTIdpCode ordinal order, so clicking Google's ordinal picks
        // Google.
        assertEquals(200, login(null) { shadowOf(it as AlertDialog).clickOnItem(KGTIdpCode.Google.ordinal) }.code)
        await<Void> { KGTPlayer.logout(activity, false, it) }
        // Cancelling the choice dialog gives 9001 and leaves the player logged out.
        assertEquals(9001, login(null) { it.cancel() }.code)
        assertFalse(KGTPlayer.isLoggedIn)
    }

    @Test
    fun playGamesLoginAndConnect() {
        // Before Play Games is set up, the bridged GoogleGames login gives 3000.
        assertEquals(3000L, bridge("Player.login", mapOf("idpCode" to "GoogleGames"))["code"])
        allowPlayGames()
        assertEquals(200L, bridge("Player.login", mapOf("idpCode" to "GoogleGames"))["code"])
        assertEquals(server.playerOf("GoogleGames", "pg-7")!!.id, KGTPlayer.currentPlayer!!.playerId)

        // Connecting Google appends it after GoogleGames in connectedIdpList.
        assertEquals(200L, bridge("Player.connect", mapOf("idpCode" to "Google"))["code"])
        val idps = ((bridge("Player.currentPlayer")["content"] as JSONObject)["result"] as JSONObject)["connectedIdpList"] as JSONArray
        assertEquals(listOf("GoogleGames", "Google"), idps)
    }

    @Test
    fun playGamesRequestsThatTheUserCloses() {
        allowPlayGames()
        PlayGames.authenticated = true // signed in before: only the server access is asked
        PlayGames.cancelNext = true
        // Closing the server-access request gives 4010.
        assertEquals(4010, login(KGTIdpCode.GoogleGames).code)
        PlayGames.authenticated = false // the sign-in is asked
        PlayGames.cancelNext = true
        // Closing the sign-in gives 4010 as well.
        assertEquals(4010, login(KGTIdpCode.GoogleGames).code)
    }

    @Test
    fun logoutAndUnregisterWithAndWithoutTheirConfirmation() {
        login(KGTIdpCode.Google)
        // With showUI true, logout asks first: the negative button gives 9001 and the positive
        // button gives 200.
        assertEquals(9001, await<Void>(press(DialogInterface.BUTTON_NEGATIVE)) { KGTPlayer.logout(activity, true, it) }.code)
        assertEquals(200, await<Void>(press(DialogInterface.BUTTON_POSITIVE)) { KGTPlayer.logout(activity, true, it) }.code)
        assertFalse(KGTPlayer.isLoggedIn)
        // A bridged logout with no player gives 3002.
        assertEquals(3002L, bridge("Player.logout", mapOf("showUI" to false))["code"])

        login(KGTIdpCode.Google)
        val playerId = KGTPlayer.currentPlayer!!.playerId
        // Unregister removes the player from the server and sets the access token to the empty
        // string.
        assertEquals(200L, bridge("Player.unregister", mapOf("showUI" to false))["code"])
        assertTrue(server.players.none { it.id == playerId })
        assertEquals("", KGTPlayer.accessToken)

        login(KGTIdpCode.Google)
        CredentialManager.providerMissing = true // clearing the Google sign-in fails
        // The failure is not passed on: logout still gives 200 and the player is logged out.
        assertEquals(200, await<Void> { KGTPlayer.logout(activity, false, it) }.code)
        assertFalse(KGTPlayer.isLoggedIn)
    }

    @Test
    fun startLogsThePlayerInAgainThroughTheSavedIdp() {
        login(KGTIdpCode.Google)
        val playerId = KGTPlayer.currentPlayer!!.playerId
        // Clearing the core player and token leaves only the saved idp, so startApp has to log in
        // again on its own and gets the same player.
        CoreManager.getInstance().apply { player = null; accessToken = "" }
        assertEquals(200, startApp().code)
        assertEquals(playerId, KGTPlayer.currentPlayer!!.playerId)

        // Another Google account on the device: the user is asked, and continuing ends the check with 4010.
        CredentialManager.removeDeviceAccounts()
        CredentialManager.addDeviceAccount("g-2", "two@example.com")
        CoreManager.getInstance().apply { player = null; accessToken = "" }
        // start still gives 200, though no player ends up logged in.
        assertEquals(200, startApp(onDialog = press(DialogInterface.BUTTON_POSITIVE)).code)
        assertFalse(KGTPlayer.isLoggedIn)
    }

    @Test
    fun callsBeforeLogin() {
        assertFalse(KGTPlayer.isLoggedIn)
        assertEquals(null, KGTPlayer.currentPlayer)
        // connect needs a logged-in player (3002), and login needs an activity (4000).
        assertEquals(3002, await<Void> { KGTPlayer.connect(activity, KGTIdpCode.Google, it) }.code)
        assertEquals(4000, await<Void> { KGTPlayer.login(null, KGTIdpCode.Google, it) }.code)
    }
}
