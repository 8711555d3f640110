/*
 * Signs a player in through Google Play Games and returns a Google Games account built from a
 * server auth code. initialize checks the manifest APP_ID meta-data and the web client id
 * resource, then stores that id for getServerToken. It also registers a core listener that clears
 * a "login attempted" preference on logout. idpLogin checks that flag and Play Services
 * availability, then blocks on signIn. signIn tries the existing authentication first and falls
 * back to an interactive sign-in before asking for server-side access. checkAuth, logout and
 * unregister only return 5001 results, and serverClientId stays empty unless initialize has passed
 * its resource check.
 */
package com.teltarix.idp

import android.app.Activity
import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.PlayGames
import com.teltarix.KGTLogger
import com.teltarix.KGTResult

import util.ManifestUtils
import util.PreferenceUtils
import resource.ResourceUtil

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import core.CoreManager

internal class KGTGoogleGamesAuth : IdpAuthExHandler(), IdpAuthHandler {
    companion object {
        private const val TAG = "KGTGoogleGamesAuth"
        private const val LOGIN_ATTEMPTED_PREF_NAME = "GoogleGamesLoginAttempted"
    }

    /**
     * Holds the web client id read in initialize; getServerToken sends it to
     * requestServerSideAccess, so it is empty until initialize gets past the resource check.
     */
    private var serverClientId = ""

    override fun initialize(activity: Activity): KGTResult<Void?> {
        KGTLogger.d(TAG, "initialize")

        // AndroidManifest.xml
        if (ManifestUtils.checkMetaData(
                activity,
                "com.google.android.gms.games.APP_ID"
            ) == false
        ) {
            // Returning here skips the resource read, so serverClientId keeps whatever value it
            // already had.
            return KGTResult.getResult(3000)
        }

        // res/values/kakao_game_sdk_google_auth.xml
        serverClientId = ResourceUtil.getString(activity, "kg_google_web_app_client_id")
        if (serverClientId.isEmpty()) {
            KGTLogger.e(
                TAG,
                "kg_google_web_app_client_id is not defined in res/values/kakao_game_sdk_google_auth.xml"
            )
            return KGTResult.getResult(
                3000,
                "kg_google_web_app_client_id is not defined in res/values/kakao_game_sdk_google_auth.xml"
            )
        }

        return try {
            // GoogleGames의 로그아웃 상태
            CoreManager.getInstance().addCoreStateListener(object :
                CoreManager.CoreStateListener {
                override fun onLogin(playerId: String) {}

                override fun onLogout(playerId: String) {
                    // Clearing the flag on logout is what allows idpLogin to go through sign-in
                    // again after a logout; the removal runs on an IO coroutine, so the callback
                    // returns before it finishes.
                    CoroutineScope(Dispatchers.IO).launch {
                        PreferenceUtils.removeKey(
                            activity,
                            LOGIN_ATTEMPTED_PREF_NAME,
                            CoreManager.getInstance().preferenceKey
                        )
                    }
                }

                override fun onConnect(playerId: String) {}

                override fun onUnregister(playerId: String) {}

                override fun onPause() {}
            })

            // This runs only after both configuration checks pass. Any exception from the listener
            // registration becomes 4001; the achievements module, loaded by name, may be absent.
            runCatching { Class.forName("com.teltarix.KGTGoogleGamesAchievements").getMethod("initialize").invoke(null) }

            KGTResult.getSuccessResult()
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            KGTResult.getResult(4001, e.toString())
        }
    }

    override fun idpLogin(activity: Activity, params: String?, requestId: Int): KGTResult<IdpAccount?> {
        KGTLogger.d(TAG, "idpLogin")

        // Once the flag is set, each later call returns success without building an account until
        // onLogout removes the key.
        if (getLoginAttempted(activity)) {
            KGTLogger.v(TAG, "Login already attempted. Skipping login process.")
            return KGTResult.getSuccessResult()
        }

        val serviceAvailableResult = isGooglePlayServicesAvailable(activity)
        if (serviceAvailableResult.isNotSuccess)
        {
            KGTLogger.e(TAG,"Google Play Services not available: " + serviceAvailableResult.message)
            return KGTResult.getResult(serviceAvailableResult)
        }

        return try {
            // runBlocking holds the calling thread until one of the Task callbacks in signIn
            // resumes the continuation with a token or null.
            val serverAuthToken = runBlocking {
                signIn(activity)
            }

            if (serverAuthToken != null) {
                val account = IdpAccount.createGoogleGamesAccount(serverAuthToken)
                KGTResult.getSuccessResult(account)
            } else {
                // A null token covers both a failed interactive sign-in and a failed server-side
                // access request, because both paths resume with null.
                KGTResult.getResult(4010)
            }
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            KGTResult.getResult(4001, e.toString())
        }
    }

    override fun checkAuth(
        activity: Activity,
        account: IdpAccount?,
        requestId: Int
    ): KGTResult<IdpAccount?> {
        return KGTResult.getResult(5001, "KGTGoogleGamesAuth does not support checkAuth")
    }

    override fun logout(): KGTResult<Void?> {
        return KGTResult.getResult(5001, "KGTGoogleGamesAuth does not support logout")
    }

    override fun unregister(): KGTResult<Void?> {
        return KGTResult.getResult(5001, "KGTGoogleGamesAuth does not support unregister")
    }

    private fun isGooglePlayServicesAvailable(activity: Activity): KGTResult<Void?> {
        KGTLogger.d(TAG, "isGooglePlayServicesAvailable")
        val apiAvailabilityResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)

        // Only these codes are treated as unavailable; the error dialog lets the user resolve them
        if (apiAvailabilityResult == ConnectionResult.SERVICE_MISSING
            || apiAvailabilityResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            || apiAvailabilityResult == ConnectionResult.SERVICE_DISABLED
            || apiAvailabilityResult == ConnectionResult.SERVICE_INVALID) {
            // The dialog is shown on the main dispatcher because it is UI work. The 8002 result
            // returns at once without waiting for the user to act on the dialog.
            CoroutineScope(Dispatchers.Main).launch {
                val dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, apiAvailabilityResult, 0)
                dialog?.show()
            }
            return KGTResult.getResult(8002, "GooglePlayServicesAvailable: " + apiAvailabilityResult)
        }

        return KGTResult.getSuccessResult()
    }

    private fun getLoginAttempted(context: Context): Boolean {
        // The flag lives under CoreManager's preferenceKey, so it is read, set and cleared
        // against whatever key that instance reports.
        val isAttempted = PreferenceUtils.getBoolean(context, LOGIN_ATTEMPTED_PREF_NAME, CoreManager.getInstance().preferenceKey)
        KGTLogger.v(TAG, "getLoginAttempted: $isAttempted")
        return isAttempted
    }

    private fun setLoginAttempted(context: Context) {
        PreferenceUtils.setBoolean(context, LOGIN_ATTEMPTED_PREF_NAME, CoreManager.getInstance().preferenceKey, true)
    }

    private suspend fun signIn(activity: Activity): String? {
        // Each branch resumes the continuation once: authenticated leads to a server token;
        // otherwise a successful signIn leads to a token and a failed one leads to null.
        return suspendCoroutine { cont ->
            val signInClient = PlayGames.getGamesSignInClient(activity)
            signInClient.isAuthenticated().addOnCompleteListener { taskResult ->
                if (taskResult.isSuccessful && taskResult.getResult().isAuthenticated()) {
                    // 은밀 로그인 성공
                    KGTLogger.d(TAG, "isAuthenticated : true")
                    // This silent path never calls setLoginAttempted, so the flag stays unset
                    // after a silent success.
                    getServerToken(activity) { serverAuthToken ->
                        KGTLogger.d(TAG, "Server Token received: " + (serverAuthToken != null))
                        cont.resume(serverAuthToken)
                    }
                } else {
                    // 은밀 로그인 실패에 대한 처리
                    KGTLogger.d(TAG, "isAuthenticated : false")
                    signInClient.signIn().addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                           KGTLogger.d(TAG, "Result: " + task.result)
                            getServerToken(activity) { serverAuthToken ->
                                cont.resume(serverAuthToken)
                            }
                        } else {
                            // The safe cast gives null for any exception that is not an
                            // ApiException, so the log then shows a null status code.
                            val e = task.exception as? ApiException
                            KGTLogger.d(TAG, "Result: Fail: code: " + e?.statusCode)
                            cont.resume(null)
                        }
                    }
                    // This runs right after the interactive signIn task is started, before its
                    // listener fires. The flag is therefore stored whatever the outcome of the
                    // interactive attempt.
                    setLoginAttempted(activity)
                }
            }
        }
    }

    private fun getServerToken(activity: Activity, callback: (String?) -> Unit) {
        val signInClient = PlayGames.getGamesSignInClient(activity)
        // The false argument leaves forceRefreshToken off; on success, task.result is the server
        // auth code that idpLogin wraps into an IdpAccount.
        signInClient.requestServerSideAccess(serverClientId, false).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                callback(task.result)
            } else {
                val e = task.exception as? ApiException
                KGTLogger.d(TAG, "Result: Fail: code: " + e?.statusCode)
                // Failure is reported as a null callback value instead of an exception, so signIn
                // can still resume the continuation.
                callback(null)
            }
        }
    }
}
