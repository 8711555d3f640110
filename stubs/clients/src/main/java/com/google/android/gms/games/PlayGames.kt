// Stand-in for Play Games Services v2 sign-in (com.google.android.gms:play-services-games-v2): the
// device's Play Games player is the one that a test or the example sets; none means the user
// cannot sign in.
package com.google.android.gms.games

import android.app.Activity
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import org.json.JSONObject

object PlayGames {
    /** The player signed in to Play Games on this device, or null. */
    @Volatile
    @JvmStatic
    var devicePlayerId: String? = null

    /** The player signed in before: Play Games signs them in again without asking. */
    @Volatile
    @JvmStatic
    var authenticated = false

    /** The user closes the next sign-in or server access request: its task ends cancelled. */
    @Volatile
    @JvmStatic
    var cancelNext = false

    @JvmStatic
    fun getGamesSignInClient(activity: Activity): GamesSignInClient = GamesSignInClient()
}

class AuthenticationResult(private val authenticated: Boolean) {
    fun isAuthenticated(): Boolean = authenticated
}

class GamesSignInClient internal constructor() {
    fun isAuthenticated(): Task<AuthenticationResult> =
        Task.forResult(AuthenticationResult(PlayGames.authenticated && PlayGames.devicePlayerId != null))

    /** Fails with status 16 (cancelled) when the device has no player. */
    fun signIn(): Task<AuthenticationResult> {
        if (PlayGames.cancelNext) return Task.forCanceled<AuthenticationResult>().also { PlayGames.cancelNext = false }
        if (PlayGames.devicePlayerId == null) return Task.forException(ApiException(16))
        PlayGames.authenticated = true
        return Task.forResult(AuthenticationResult(true))
    }

    /**
     * A one-time server auth code for the signed-in player: the game's server exchanges it
     * for the player's id. Fails with status 4 (sign-in required) before sign-in.
     */
    fun requestServerSideAccess(serverClientId: String, forceRefreshToken: Boolean): Task<String> {
        if (PlayGames.cancelNext) return Task.forCanceled<String>().also { PlayGames.cancelNext = false }
        val playerId = PlayGames.devicePlayerId
        if (!PlayGames.authenticated || playerId == null) return Task.forException(ApiException(4))
        val payload = JSONObject().put("playerId", playerId).put("aud", serverClientId).put("nonce", System.nanoTime())
        return Task.forResult("4/" + Base64.encodeToString(payload.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))
    }
}
