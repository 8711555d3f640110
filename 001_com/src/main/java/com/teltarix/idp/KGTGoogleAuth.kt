/*
 * Signs users in to Google through Android Credential Manager and turns the returned Google ID
 * token into a server-side IdP user id. The public entry points (initialize, idpLogin, checkAuth,
 * logout, unregister) block on coroutine helpers. Those helpers do the credential work on the IO
 * dispatcher and pass the outcome back through a continuation. initialize must succeed first,
 * because it loads the server client id and creates the credentialManager that every credential
 * call uses. Login and check are reported to ActionTracker, and CoreManager's Credential Manager
 * login flag is raised on login success and lowered on logout and unregister.
 */
package com.teltarix.idp

import android.app.Activity
import android.content.DialogInterface
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.teltarix.KGTGoogleProfile
import com.teltarix.KGTIdpProfile
import com.teltarix.KGTLogger
import com.teltarix.KGTResult
import com.teltarix.R
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import dialog.AlertDialogHelper
import action.ActionTracker
import job.JobType
import resource.ResourceUtil
import locale.Localizer
import login.LoginConfig
import core.CoreManager
import openapi.OpenApi
import zrt.ZrtChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class KGTGoogleAuth : IdpAuthExHandler(),
    IdpAuthHandler {
    companion object {
        private const val TAG = "KGTGoogleAuth"
        /**
         * Relative path passed to OpenApi.requestOpenApi in getIdpID; the ID token is posted here
         * and an idpId is read back from the response.
         */
        private const val validationUri : String = "v5/auth/idp/google/conversion/idpId"
    }

    /**
     * Set by initialize, but every method below takes the Activity as a parameter rather than
     * reading this field.
     */
    private var activity: Activity? = null
    /**
     * Assigned only in initialize, after the client id check passes, so every credential call
     * depends on a successful initialize.
     */
    private lateinit var credentialManager: CredentialManager

    /**
     * Empty until initialize reads the kg_google_web_app_client_id resource; initialize returns
     * code 3000 if it is still empty after that read.
     */
    private var serverClientId: String = ""

    /**
     * Filled by initialize from the google_pemissions string array, with null entries removed.
     */
    private var permissions: List<String> = ArrayList<String>() // 현재 Google Permission를 이용하지 않음.

    /**
     * Posts the ID token together with the app id and secret headers, then reads
     * additionalData.idpId from the JSON body. It returns an empty string when the request does
     * not succeed or when anything throws (parse error, missing key, wrong type), and callers
     * treat an empty result as code 4002.
     */
    private fun getIdpID(idToken: String): String {
        var account_id = ""
        try {
            val headers = mutableMapOf<String, String>()
            headers["kgAppId"] = CoreManager.getInstance().configuration.appId
            headers["appSecret"] = CoreManager.getInstance().configuration.appSecret
            headers["Content-Type"] = "application/json;charset=UTF-8"


            val provider_param = mutableMapOf<String, Any>()
            provider_param["idToken"] = idToken
            val result = OpenApi.requestOpenApi(validationUri, headers, provider_param)
            if (result.isSuccess) {
                // content is forced non-null only on a successful result; a null body throws, and
                // the catch below leaves account_id empty.
                val response_json = JSONParser().parse(result.content!!) as JSONObject
                val additionalData = response_json.get("additionalData") as JSONObject
                account_id = additionalData.get("idpId") as String
            }
        } catch (ex: Exception) {
        }
        return account_id
    }

    /**
     * Maps a Credential Manager response to a result. Password and passkey credentials give 5001.
     * Both Google ID token credential types go through getIdpID, and any other credential gives
     * 4010. On success it also stores the raw ID token in accessToken, so getAccessToken returns
     * the token from the most recent successful sign-in.
     */
    private fun handleSignIn(result: GetCredentialResponse): KGTResult<IdpAccount> {
        val credential = result.credential
        when (credential) {
            is PasswordCredential -> {
                return KGTResult.getResult(5001)
            }
            is PublicKeyCredential -> {
                return KGTResult.getResult(5001)
            }
            is CustomCredential -> {
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        // createFrom throws GoogleIdTokenParsingException if the bundle does not
                        // hold a valid ID token; the catch below turns that into 4010.
                        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                        // getIdpID makes a network request; handleSignIn is only called from
                        // coroutines launched on Dispatchers.IO, so this runs off the calling
                        // thread.
                        val account_id = getIdpID(googleIdTokenCredential.idToken)
                        if (account_id.isEmpty()) {
                            return KGTResult.getResult(4002)
                        } else {
                            accessToken = googleIdTokenCredential.idToken
                            return KGTResult.getSuccessResult(IdpAccount.createGoogleAccount(
                                account_id, googleIdTokenCredential.idToken))
                        }
                    } catch (e: GoogleIdTokenParsingException) {
                        Log.e(TAG, "Received an invalid google id token response", e);
                        return KGTResult.getResult(4010)
                    }
                } else if (credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL") {
                    try {
                        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                        val account_id = getIdpID(googleIdTokenCredential.idToken)
                        if (account_id.isEmpty()) {
                            return KGTResult.getResult(4002)
                        } else {
                            accessToken = googleIdTokenCredential.idToken
                            return KGTResult.getSuccessResult(IdpAccount.createGoogleAccount(account_id, googleIdTokenCredential.idToken))
                        }
                    } catch (e: GoogleIdTokenParsingException) {
                        Log.e(TAG, "Received an invalid google id token response", e);
                        return KGTResult.getResult(4010)
                    }
                } else {
                    Log.e(TAG, "Unexpected type of credential");
                    return KGTResult.getResult(4010)
                }
            }
            else -> {
                Log.e(TAG, "Unexpected type of credential");
                return KGTResult.getResult(4010)
            }
        }
    }

    // 자격 증명 삭제는 백그라운드에서 진행하고 결과는 바로 4010으로 반환
    private suspend fun revokeAccess() : KGTResult<Void> {
        CoroutineScope(Dispatchers.IO).launch {
            // Clearing is launched without waiting, so the returned 4010 does not reflect whether
            // clearing succeeded (a failure is only logged). unregister ignores this code and
            // reports success.
            val clearRequest = ClearCredentialStateRequest()
            try {
                credentialManager.clearCredentialState(clearRequest)
            } catch (e: ClearCredentialException) {
                KGTLogger.e(TAG, e.toString(), e)
            }
        }
        return KGTResult.getResult(4010)
    }

    /**
     * Suspends until the user acts on the dialog: the continue button resumes with success, while
     * the close button or a cancel resumes with 9001. checkAuth shows it when the silently
     * obtained account differs from the synchronized one.
     */
    private suspend fun showLoginAlertDialog(activity: Activity): KGTResult<Void> {
        return suspendCoroutine { continuation ->
            val titleLocalized = Localizer.getLocalizedString(R.string.kakao_game_google_login_alert_popup_title)
            val contentLocalized = Localizer.getLocalizedString(R.string.kakao_game_google_login_alert_popup_content)
            val cancelLocalized = Localizer.getLocalizedString(R.string.kakao_game_google_login_alert_popup_close)
            val okLocalized = Localizer.getLocalizedString(R.string.kakao_game_google_login_alert_popup_continue)

            val params = AlertDialogHelper.AlertDialogParams(titleLocalized, contentLocalized)
            params.setNegativeButton(cancelLocalized, DialogInterface.OnClickListener { _, _ ->
                continuation.resume(KGTResult.getResult(9001))
            })
            params.setPositiveButton(okLocalized, DialogInterface.OnClickListener { _, _ ->
                continuation.resume(KGTResult.getSuccessResult())
            })
            params.setCancelable({ dialog ->
                continuation.resume(KGTResult.getResult(9001))
            })

            // The coroutine stays suspended until one of the three listeners above resumes the
            // continuation.
            AlertDialogHelper.showAlertDialog(activity, params)
        }
    }

    /**
     * Interactive sign-in using the Sign in with Google option built from serverClientId.
     * getCredential runs in an IO coroutine and its outcome is resumed into this suspension. Any
     * GetCredentialException, including the user cancelling the picker, becomes 4010 with the
     * exception text.
     */
    private suspend fun signIn(activity: Activity): KGTResult<IdpAccount> {
        val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(serverClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(signInWithGoogleOption).build()

        return suspendCancellableCoroutine { continuation ->
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val result: GetCredentialResponse = credentialManager.getCredential(
                        activity,
                        request
                    )
                    continuation.resume(handleSignIn(result))
                } catch(e: GetCredentialException) {
                    continuation.resume(KGTResult.getResult(4010, e.toString()))
                }
            }
        }
    }

    /**
     * Clears Credential Manager state on IO and resumes with success, or with 4010 carrying the
     * exception text on ClearCredentialException; logout discards this result.
     */
    private suspend fun signOut(): KGTResult<Void> {
        return suspendCoroutine { continuation ->
            val clearRequest = ClearCredentialStateRequest()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    credentialManager.clearCredentialState(clearRequest)
                    continuation.resume(KGTResult.getSuccessResult())
                } catch (e: ClearCredentialException) {
                    continuation.resume(KGTResult.getResult(4010, e.toString()))
                }
            }
        }
    }

    /**
     * Builds a GetGoogleIdOption with filterByAuthorizedAccounts false, so any Google account on
     * the device may be offered. Auto-select is enabled, so the library may return a credential
     * without showing a chooser. Outcomes are mapped the same way as in signIn.
     */
    private suspend fun silentSignIn(activity: Activity): KGTResult<IdpAccount> {
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(serverClientId)
            .setAutoSelectEnabled(true)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()

        return suspendCoroutine { continuation ->
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val result: GetCredentialResponse = credentialManager.getCredential(
                        activity,
                        request
                    )
                    continuation.resume(handleSignIn(result))
                } catch(e: GetCredentialException) {
                    continuation.resume(KGTResult.getResult(4010, e.toString()))
                }
            }
        }
    }

    /**
     * Checks the stored login against the device account. When CoreManager holds a test error code
     * it returns a fixed failure without touching Credential Manager. Otherwise it runs
     * silentSignIn, tracked as an SDK_IDP_LOGIN action, and compares the resulting idpUserId with
     * synchronizedData.
     */
    override fun checkAuth(activity: Activity, synchronizedData: IdpAccount?, requestId: Int): KGTResult<IdpAccount> {
        KGTLogger.d(TAG, "checkAuth")
        try {
            // The value 200 means no test error is set; any other value short-circuits. For
            // example, 500 gives 200000 if ZrtChecker reports it as a Zrt error for "google", and
            // 401 otherwise.
            if (CoreManager.testGoogleErrorCode != 200) {
                return if (ZrtChecker.isZrtError("google",
                        CoreManager.testGoogleErrorCode
                    )
                )
                    KGTResult.getResult(200000, "Set Google error code for test.")
                else
                    KGTResult.getResult(401, "Set Google error code for test.")
            } else {
                ActionTracker.startAction(requestId, JobType.SDK_IDP_LOGIN)
                // runBlocking holds the calling thread until silentSignIn resumes, so checkAuth
                // returns synchronously.
                val signInResult = runBlocking {
                    silentSignIn(activity)
                }
                ActionTracker.finishAction(
                    requestId,
                    JobType.SDK_IDP_LOGIN,
                    signInResult.code,
                    signInResult.message ?: signInResult.toString()
                )

                if (signInResult.isSuccess) {
                    KGTLogger.d(TAG, "checkAuth: signInResult is success")
                    // A null synchronizedData puts null on the left, so the check counts as a
                    // mismatch whenever the signed-in account has an idpUserId.
                    if (synchronizedData?.idpUserId != signInResult.content?.idpUserId) {
                        KGTLogger.d(TAG, "checkAuth: authData.idpUserId is not same with signInResult.idpUserId")
                        val alertResult = runBlocking {
                            showLoginAlertDialog(activity)
                        }
                        // Continue ends the check with 4010 rather than returning the new account.
                        // Closing the dialog re-runs checkAuth with the same synchronizedData, so
                        // while the accounts keep differing the dialog appears again after each
                        // new silent sign-in.
                        if (alertResult.isSuccess) {
                            return KGTResult.getResult(4010)
                        }
                        return checkAuth(activity, synchronizedData)
                    } else {
                        // The flag is raised only when the accounts match; a failed silent sign-in
                        // is returned unchanged and leaves the flag alone.
                        CoreManager.getInstance().setLoggedInWithCredentialManager(true)
                    }
                }
                return signInResult
            }
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            return KGTResult.getResult(4001, e.toString())
        }
    }

    /**
     * Empty until a successful handleSignIn; neither logout nor unregister resets it.
     */
    private var accessToken: String = ""
    override fun getAccessToken(activity: Activity): String {
        return accessToken
    }

    /**
     * Builds the profile from CoreManager's stored authData rather than from accessToken, and
     * returns null when no authData exists; idpCode is always "Google".
     */
    override fun getLocalIdpProfile(): KGTIdpProfile? {
        val map = mutableMapOf<String, Any?>()
        map["idpCode"] = "Google"
        val authData = CoreManager.getInstance().authData ?: return null

        map["idpUserId"] = authData.idpUserId
        map["idpAccessToken"] = authData.idpAccessToken

        return KGTGoogleProfile(map)
    }

    /**
     * Interactive login: runs signIn synchronously and records the action with the result code and
     * message, falling back to the result's string form when there is no message. The Credential
     * Manager login flag is set only on success. params is not read.
     */
    override fun idpLogin(activity: Activity, params: String?, requestId: Int): KGTResult<IdpAccount> {
        KGTLogger.d(TAG, "idpLogin")
        try {
            ActionTracker.startAction(requestId, JobType.SDK_IDP_LOGIN)
            val signInResult = runBlocking {
                signIn(activity)
            }
            ActionTracker.finishAction(
                requestId,
                JobType.SDK_IDP_LOGIN,
                signInResult.code,
                signInResult.message ?: signInResult.toString()
            )
            KGTLogger.d(TAG, "signInResult: ${signInResult}")
            if (signInResult.isSuccess) {
                CoreManager.getInstance().setLoggedInWithCredentialManager(true)
            }
            return signInResult
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            return KGTResult.getResult(4001, e.toString())
        }
    }

    override fun initialize(activity: Activity): KGTResult<Void> {
        KGTLogger.d(TAG, "initialize")

        try {
            this.activity = activity

            // An empty id returns before credentialManager is created, so later credential calls
            // would find it unassigned.
            serverClientId = ResourceUtil.getString(activity, "kg_google_web_app_client_id")
            if (serverClientId.isEmpty()) {
                return KGTResult.getResult(
                    3000,
                    "kg_google_web_app_client_id is not defined in res/values/kakao_game_sdk_google_auth.xml"
                )
            }

            val permission = ResourceUtil.getStringArray(activity, "google_pemissions")
            permissions = permission.filterNotNull()

            // putAll overwrites any existing gsiToken entry in the shared LoginConfig parameter
            // map.
            LoginConfig.LoginParams.loginParamMap.putAll(mapOf("gsiToken" to true))

            credentialManager = CredentialManager.create(activity)

            return KGTResult.getSuccessResult()
        } catch (e: Throwable) {
            KGTLogger.e(TAG, e.toString(), e)
            return KGTResult.getResult(4001, e.toString())
        }
    }

    override fun logout(): KGTResult<Void> {
        KGTLogger.d(TAG, "logout")
        try {
            // signOut's result is discarded, so logout reports success even when clearing returned
            // 4010.
            runBlocking {
                signOut()
            }
            // The logged-in flag is cleared only after clearCredentialState has finished or
            // failed, because signOut resumes after it.
            CoreManager.getInstance().setLoggedInWithCredentialManager(false)
            return KGTResult.getSuccessResult()
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            return KGTResult.getResult(4001, e.toString())
        }
    }

    override fun unregister(): KGTResult<Void> {
        KGTLogger.d(TAG, "unregister")
        try {
            runBlocking {
                revokeAccess()
            }
            // The flag is lowered as soon as revokeAccess returns, which can be before its
            // background clear has finished.
            CoreManager.getInstance().setLoggedInWithCredentialManager(false)
            return KGTResult.getSuccessResult()
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            return KGTResult.getResult(4001, e.toString())
        }
    }
}
