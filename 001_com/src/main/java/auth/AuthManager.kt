/*
 * The player's login runs in two steps: an IdP handler signs the user in and yields an IdpAccount,
 * and that account is then sent to v5/auth/login. The answer fills CoreManager's player,
 * accessToken and authData and this object's loginData. Connect adds a second account through the
 * same handlers. Logout and unregister share leave, which clears that same state. The last
 * logged-in account is saved in preferences, so that autoLogin can sign in with it on the next
 * start. Dialogs are shown on the UI thread while the calling thread waits on a MutexLock for the
 * user's answer.
 */
package auth

import O4.PlayerInfo
import R4.FcmIdStore
import agreement.AgreementManager
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import com.teltarix.KGTIdpProfile.KGTIdpCode
import com.teltarix.KGTLogger
import com.teltarix.KGTResult
import com.teltarix.R
import com.teltarix.idp.IdpAccount
import com.teltarix.idp.IdpAuthHandler
import com.teltarix.idp.KGTGoogleAuth
import com.teltarix.idp.KGTGoogleGamesAuth
import com.teltarix.idp.KGTKakaoAuth
import concurrent.MutexLock
import core.CoreManager
import core.SdkController
import dialog.AlertDialogHelper
import login.LoginConfig
import openapi.OpenApi
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import util.PreferenceUtils

/**
 * The player's login with an IdP (identity provider) at the platform server, and connect, logout
 * and unregister. Each call blocks its thread until it is done: run it off the main thread.
 */
object AuthManager {
    private const val TAG = "AuthManager"
    private const val KEY_AUTH_DATA = "authData"

    /** The platform member that the login gave. */
    class LoginData(val memberKey: String?, val nickname: String?)

    /**
     * Volatile, so that a value written by the login thread is seen by other threads that read
     * loginData without a lock.
     */
    @Volatile
    var loginData: LoginData? = null
        private set

    private val handlers = HashMap<KGTIdpCode, IdpAuthHandler>()

    /** The handler of each IdP, made on first use. */
    @Synchronized
    fun getHandler(code: KGTIdpCode): IdpAuthHandler? = handlers.getOrPut(code) {
        when (code) {
            KGTIdpCode.Google -> KGTGoogleAuth()
            KGTIdpCode.GoogleGames -> KGTGoogleGamesAuth()
            KGTIdpCode.Kakao -> KGTKakaoAuth()
        }
    }

    /** The user picks the IdP in the SDK's choice dialog; closing it answers 9001. */
    @JvmStatic
    fun loginWithUI(activity: Activity, jobId: Int): KGTResult<Void> {
        // chooseIdp gives the entry the user tapped, for example GoogleGames, and its code string
        // goes back through getIdpCode in signIn.
        val code = chooseIdp(activity) ?: return KGTResult.getResult(9001, "the user closed the login dialog.")
        return loginWithoutUI(activity, code.code, null, false, jobId)
    }

    @JvmStatic
    fun loginWithoutUI(activity: Activity, idpCode: String, params: String?, enableErrorPopup: Boolean, jobId: Int): KGTResult<Void> {
        // A failed sign-in's code and message are passed on unchanged through getResult(signIn).
        val signIn = signIn(activity, idpCode, params, jobId)
        val account = signIn.content ?: return KGTResult.getResult(signIn)
        return platformLogin(activity, account)
    }

    @JvmStatic
    fun connectWithUI(activity: Activity, jobId: Int): KGTResult<Void> {
        // Checked before the dialog, so that a player who is not logged in is never asked to pick
        // an IdP.
        if (CoreManager.getInstance().isNotAuthorized) return KGTResult.getResult(3002, "Not Authorized.")
        val code = chooseIdp(activity) ?: return KGTResult.getResult(9001, "the user closed the login dialog.")
        return connectWithoutUI(activity, code.code, null, true, jobId)
    }

    /** Joins a second IdP's account to the logged-in player. */
    @JvmStatic
    fun connectWithoutUI(activity: Activity, idpCode: String, params: String?, enableErrorPopup: Boolean, jobId: Int): KGTResult<Void> {
        val core = CoreManager.getInstance()
        if (core.isNotAuthorized) return KGTResult.getResult(3002, "Not Authorized.")
        val signIn = signIn(activity, idpCode, params, jobId)
        val account = signIn.content ?: return KGTResult.getResult(signIn)
        val result = OpenApi.requestOpenApi("v5/auth/connect", accountParams(account))
        if (result.isNotSuccess) return KGTResult.getResult(result)
        // Only the player is replaced. accessToken and authData keep what the login set, so a
        // later logout still calls the first IdP's handler.
        core.player = PlayerInfo(playerOf(result.content))
        core.notifyState { it.onConnect(core.player!!.playerId) }
        return KGTResult.getSuccessResult()
    }

    @JvmStatic
    fun logout(activity: Activity, showUI: Boolean): KGTResult<Void> =
        leave(activity, showUI, R.string.teltarix_logout_confirm, "v5/auth/logout") { handler, playerId ->
            handler.logout()
            CoreManager.getInstance().notifyState { it.onLogout(playerId) }
        }

    @JvmStatic
    fun unregister(activity: Activity, showUI: Boolean): KGTResult<Void> =
        leave(activity, showUI, R.string.teltarix_unregister_confirm, "v5/auth/unregister") { handler, playerId ->
            handler.unregister()
            CoreManager.getInstance().notifyState { it.onUnregister(playerId) }
        }

    /**
     * start's login of the player who was logged in before: the saved IdP checks its account
     * (an IdP that keeps no session of its own, 5001, gives the saved account back as it is).
     */
    internal fun autoLogin(activity: Activity) {
        val core = CoreManager.getInstance()
        // With no saved account, or one that fails to parse, runCatching gives null and auto-login
        // ends without a word.
        val saved = runCatching { IdpAccount.fromJson(PreferenceUtils.getString(activity, KEY_AUTH_DATA, core.preferenceKey)) }.getOrNull() ?: return
        val handler = getHandler(saved.idpCode) ?: return
        if (handler.initialize(activity).isNotSuccess) return
        val checked = handler.checkAuth(activity, saved)
        // 5001 means the IdP keeps no session of its own, so the saved account is used as it is.
        // Any other code takes checkAuth's content, which is null when the check failed.
        val account = if (checked.code == 5001) saved else checked.content
        // With no account, the checkAuth result is kept as the failure that gets logged below.
        val result = if (account == null) checked else platformLogin(activity, account)
        if (result.isNotSuccess) {
            KGTLogger.i(TAG, "autoLogin: $result")
            // The saved account is dropped after any failure, so the next start does not try it
            // again.
            PreferenceUtils.removeKey(activity, KEY_AUTH_DATA, core.preferenceKey)
        }
    }

    private fun signIn(activity: Activity, idpCode: String, params: String?, jobId: Int): KGTResult<IdpAccount> {
        // Any exception from getIdpCode becomes null, so an idpCode such as "Foo" answers 4000
        // before any handler is touched.
        val code = runCatching { KGTIdpCode.getIdpCode(idpCode) }.getOrNull()
            ?: return KGTResult.getResult(4000, "unknown idpCode: $idpCode")
        val handler = getHandler(code)!!
        val init = handler.initialize(activity)
        if (init.isNotSuccess) return KGTResult.getResult(init)
        val login = handler.idpLogin(activity, params, jobId)
        if (login.isNotSuccess) return KGTResult.getResult(login)
        // A sign-in that reports success but carries no account becomes 4010.
        return login.content?.let { KGTResult.getSuccessResult(it) } ?: KGTResult.getResult(4010, "no account was signed in.")
    }

    private fun platformLogin(activity: Activity, account: IdpAccount): KGTResult<Void> {
        val core = CoreManager.getInstance()
        // The account's three fields are merged with LoginConfig's map. When both have the same
        // key, Kotlin's map plus keeps LoginConfig's value.
        val result = OpenApi.requestOpenApi("v5/auth/login", accountParams(account) + LoginConfig.LoginParams.loginParamMap)
        if (result.isNotSuccess) return KGTResult.getResult(result)
        val json = JSONValue.parse(result.content) as JSONObject
        core.player = PlayerInfo(playerOf(result.content))
        // All core state is set before the steps below. AgreementManager and FcmIdStore return
        // early while CoreManager reports isNotAuthorized, so they have to run after this.
        core.accessToken = json["accessToken"] as String
        core.authData = account
        loginData = LoginData(json["memberKey"] as String?, json["nickname"] as String?)
        // Saved only once the server login has succeeded, and autoLogin reads it back on the next
        // start.
        PreferenceUtils.setString(activity, KEY_AUTH_DATA, core.preferenceKey, account.toJson())
        SdkController.connectSession()
        AgreementManager.sendIfNeeded(activity)
        FcmIdStore.sendIfNeeded(activity)
        // Listeners are told last, after the state and the pending sends are done.
        core.notifyState { it.onLogin(core.player!!.playerId) }
        return KGTResult.getSuccessResult()
    }

    private fun leave(activity: Activity, showUI: Boolean, confirmId: Int, uri: String, idpStep: (IdpAuthHandler, String) -> Unit): KGTResult<Void> {
        val core = CoreManager.getInstance()
        val player = core.player
        // Both conditions are needed, since the listener call below needs the playerId.
        if (core.isNotAuthorized || player == null) return KGTResult.getResult(3002, "Not Authorized.")
        // With showUI, only OK goes on. Cancel, back or a touch outside answers 9001, and nothing
        // is sent to the server.
        if (showUI && !confirm(activity, activity.getString(confirmId))) {
            return KGTResult.getResult(9001, "the user cancelled.")
        }
        val result = OpenApi.requestOpenApi(uri, emptyMap())
        if (result.isNotSuccess) return KGTResult.getResult(result)
        // Runs only after the server call succeeds and only when authData and its handler exist.
        // The onLogout or onUnregister call is inside idpStep, so without authData listeners are
        // not told.
        core.authData?.let { account -> getHandler(account.idpCode)?.let { idpStep(it, player.playerId) } }
        // Cleared after the IdP step, because that step reads core.authData first.
        core.player = null
        core.accessToken = ""
        core.authData = null
        loginData = null
        PreferenceUtils.removeKey(activity, KEY_AUTH_DATA, core.preferenceKey)
        SdkController.connectSession()
        return KGTResult.getSuccessResult()
    }

    private fun accountParams(account: IdpAccount): Map<String, Any?> =
        mapOf("idpCode" to account.idpCode.code, "idpUserId" to account.idpUserId, "idpAccessToken" to account.idpAccessToken)

    @Suppress("UNCHECKED_CAST")
    private fun playerOf(body: String?): Map<String, Any?> = (JSONValue.parse(body) as JSONObject)["player"] as Map<String, Any?>

    /** The IdP choice dialog; null when the user closes it. */
    private fun chooseIdp(activity: Activity): KGTIdpCode? {
        val codes = KGTIdpCode.entries
        // lock.content stays null unless an item is tapped. A tap sets it before the dialog
        // dismisses, and the dismiss unlocks, so a close without a pick gives null.
        val lock = MutexLock.createLock<KGTIdpCode?>()
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(R.string.teltarix_login_choice_title)
                .setItems(codes.map { it.name }.toTypedArray()) { _, which -> lock.content = codes[which] }
                .setOnDismissListener { lock.unlock() }
                .show()
        }
        // Blocks the caller here until the dialog is gone.
        lock.lock()
        return lock.content
    }

    private fun confirm(activity: Activity, message: String): Boolean {
        val lock = MutexLock.createLock<Boolean>()
        val params = AlertDialogHelper.AlertDialogParams(message = message)
        // The content is set before unlock, so the waiting thread sees true.
        params.setPositiveButton(activity.getString(android.R.string.ok), DialogInterface.OnClickListener { _, _ ->
            lock.content = true
            lock.unlock()
        })
        params.setNegativeButton(activity.getString(android.R.string.cancel), DialogInterface.OnClickListener { _, _ -> lock.unlock() })
        // Cancel and back only unlock, and content stays null.
        params.setCancelable { lock.unlock() }
        AlertDialogHelper.showAlertDialog(activity, params)
        lock.lock()
        // Compared with true because content is null unless OK was pressed.
        return lock.content == true
    }
}
