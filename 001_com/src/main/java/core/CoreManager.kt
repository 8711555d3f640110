package core

import O4.PlayerInfo
import android.app.Activity
import android.content.Context
import com.teltarix.idp.IdpAccount
import config.ConfigContent
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's state: the app's context and current activity, the configuration that start runs
 * with, and the session of the logged-in player.
 */
class CoreManager private constructor() {
    private var appContext: Context? = null
    private var activityRef: WeakReference<Activity>? = null
    private val listeners = CopyOnWriteArrayList<CoreStateListener>()

    interface CoreStateListener {
        fun onLogin(playerId: String)
        fun onLogout(playerId: String)
        fun onConnect(playerId: String)
        fun onUnregister(playerId: String)
        fun onPause()
    }

    val context: Context
        get() = appContext ?: throw IllegalStateException("'initSDK' has not been called.")

    val activity: Activity?
        get() = activityRef?.get()

    /** The activity in use; its application context becomes the SDK's context. */
    fun setActivity(activity: Activity?) {
        if (activity == null) return
        activityRef = WeakReference(activity)
        appContext = activity.applicationContext
    }

    @Volatile
    var configuration: ConfigContent = ConfigContent(emptyMap())

    @Volatile
    var player: PlayerInfo? = null

    @Volatile
    var accessToken: String = ""

    /** The IdP account that the player logged in with. */
    @Volatile
    var authData: IdpAccount? = null

    val isAuthorized: Boolean
        get() = player != null && accessToken.isNotEmpty()

    val isNotAuthorized: Boolean
        get() = !isAuthorized

    /** Whether Google's Credential Manager holds the signed-in account. */
    @Volatile
    private var loggedInWithCredentialManager = false

    fun setLoggedInWithCredentialManager(loggedIn: Boolean) {
        loggedInWithCredentialManager = loggedIn
    }

    /** The name of the app's preference file that keeps the session between starts. */
    val preferenceKey: String
        get() = "teltarix_session_" + configuration.appId

    fun addCoreStateListener(listener: CoreStateListener) {
        listeners.addIfAbsent(listener)
    }

    internal fun notifyState(event: (CoreStateListener) -> Unit) {
        listeners.forEach(event)
    }

    companion object {
        private val instance = CoreManager()

        /** Any other value than 200 makes Google's checkAuth answer that error, for tests. */
        @JvmStatic
        @Volatile
        var testGoogleErrorCode: Int = 200

        @JvmStatic
        fun getInstance(): CoreManager = instance
    }
}
