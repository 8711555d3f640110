/*
 * Exposes the signed-in player as a map-backed record and routes the player actions: login,
 * connect, logout, unregister, identity checks, payment id and push settings. The companion binds
 * each action name to a broker. It also builds a fresh KGTPlayer snapshot from CoreManager's
 * player and AuthManager's login data. Each asynchronous action checks its arguments on the
 * caller's thread, reports rejections there at once, and then starts its body on a new IO
 * coroutine. Instance accessors read fields from the snapshot's map and fall back to empty values
 * when a field is missing or has the wrong type.
 */
package com.teltarix

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

import event.EventSender

import O4.PlayerInfo

import auth.AuthManager

import h5.NotificationUtils

import web.BrowserService

import p4.FeatureSupport
import core.CoreManager

import util.ParameterConverter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KGTPlayer(m: Map<String, Any?>) : ConfigStore(m) {

    companion object {
        /**
         * Notification channel id checked by isEnablePush; push counts as disabled while
         * notifications on this channel are off.
         */
        const val PUSH_CHANNEL = "teltaRixChannel"

        const val KEY_PLAYER_ID = "playerId"
        const val KEY_PLAYER_NICKNAME = "playerNickname"
        const val KEY_IDP_PROFILE = "idpProfile"
        /**
         * Both keys hold the online flag: currentPlayer sets both to true, while isOnline reads
         * only KEY_IS_ONLINE.
         */
        const val KEY_IS_ONLINE = "online"
        const val KEY_IS_ONLINE_UNITY = "isOnline"

        const val VALUE_FALSE = "n"

        private const val VALUE_TRUE = "y"

        private const val OBJECT_NAME = "Player"
        
        private const val CLASS_NAME_KEY = "KGTPlayer"

        private const val serialVersionUID = 6094436585478755491L

        fun initialize() {
            initInterfaceBroker()
        }

        /**
         * Binds each "Player.<action>" name to a new broker instance through
         * InterfaceBrokerHandler, thirteen in all.
         */
        fun initInterfaceBroker() {
            InterfaceBrokerHandler.registerInterfaceBroker("Player.login", KGTPlayerLoginBroker())
            InterfaceBrokerHandler.registerInterfaceBroker("Player.connect", KGTPlayerConnectBroker())
            InterfaceBrokerHandler.registerInterfaceBroker("Player.logout", KGTPlayerLogoutBroker())
            InterfaceBrokerHandler.registerInterfaceBroker("Player.unregister", KGTPlayerUnregisterBroker())
            InterfaceBrokerHandler.registerInterfaceBroker("Player.isLoggedIn", KGTPlayerIsLoggedInBroker())
            InterfaceBrokerHandler.registerInterfaceBroker("Player.accessToken", KGTPlayerAccessTokenBroker())
            InterfaceBrokerHandler.registerInterfaceBroker("Player.currentPlayer", KGTPlayerCurrentPlayerBroker())
            InterfaceBrokerHandler.registerInterfaceBroker("Player.paymentUserId", KGTPlayerPaymentUserIdBroker())
            InterfaceBrokerHandler.registerInterfaceBroker("Player.openMyPage", KGTPlayerOpenMyPageBroker())
            InterfaceBrokerHandler.registerInterfaceBroker("Player.setCustomProperties", KGTPlayerSetCustomPropertiesBroker())
            InterfaceBrokerHandler.registerInterfaceBroker("Player.isEnablePush", KGTPlayerIsEnablePushBroker())
            InterfaceBrokerHandler.registerInterfaceBroker("Player.enablePush", KGTPlayerEnablePushBroker())
            InterfaceBrokerHandler.registerInterfaceBroker("Player.verifyIdentification", KGTPlayerVerifyIdentificationBroker())
        }

        @JvmStatic
        val currentPlayer: KGTPlayer?
            get() {
                // Returns null when CoreManager has no player, and also when any step below
                // throws, after logging the exception.
                return try {
                    val playerInfo: PlayerInfo = CoreManager.getInstance().player
                        ?: return null
                    val playerMap = LinkedHashMap<String, Any?>()
                    // Copies the core player's content into a new ordered map, so the overrides
                    // below are written to playerMap and not to playerInfo.contentObj.
                    playerMap.putAll(playerInfo.contentObj)

                    // memberKey and nickname come from AuthManager's login data rather than the
                    // core player, and replace any copied values with an empty string when there
                    // is no login data.
                    playerMap["memberKey"] = AuthManager.loginData?.memberKey ?: ""
                    playerMap["playerNickname"] = AuthManager.loginData?.nickname ?: ""

                    // Each idp string in connectedIdpSet is mapped to its KGTIdpCode enum name, so
                    // the map holds this list of names beside the raw set that getConnectedIdpList
                    // reads.
                    playerMap["connectedIdpList"] =
                        ParameterConverter.toStringList(playerInfo.get("connectedIdpSet")).map { idp ->
                            KGTIdpProfile.KGTIdpCode.getIdpCode(idp).name
                        }.toList()

                    val player = KGTPlayer(playerMap).apply {
                        // The local profile gets this player's id and is stored even when absent
                        val localIdpProfile = KGTIdpProfile.localIdpProfile
                        // playerId is this new instance's getter, so it reads the copied map and
                        // yields an empty string if the id is missing.
                        localIdpProfile?.put(KEY_PLAYER_ID, playerId)
                        put(KEY_IDP_PROFILE, localIdpProfile)
                        put(KEY_IS_ONLINE, true)
                        put(KEY_IS_ONLINE_UNITY, true)
                    }
                    player
                } catch (e: Exception) {
                    KGTLogger.e(OBJECT_NAME, e.toString(), e)
                    null
                }
            }

        /**
         * Unlike isLoggedIn, this has no try block, so any exception from CoreManager reaches the
         * caller.
         */
        @JvmStatic
        val accessToken: String
            get() = CoreManager.getInstance().accessToken

        @JvmStatic
        val isLoggedIn: Boolean
            get() = try {
                CoreManager.getInstance().isAuthorized

            } catch (e: Exception) {
                KGTLogger.e(OBJECT_NAME, e.toString(), e)
                false
            }

        @JvmStatic
        fun openMyPage(activity: Activity?, resultCallback: KGTResultCallback<Void>?) {
            KGTLogger.i(OBJECT_NAME, "[openMyPage]")
            BrowserService.openBrowserForMyPage(activity, resultCallback)
        }

        @JvmStatic
        fun verifyIdentification(activity: Activity?, callback: KGTResultCallback<Void>?) {
            KGTLogger.i(OBJECT_NAME, "[verifyIdentification]")
            // Checks run in order on the caller's thread: a null callback is only logged, and a
            // null or finishing activity gets result 4000 at once. Only after both checks does the
            // body start.
            if (callback == null) {
                KGTLogger.e(OBJECT_NAME, "verifyIdentification: Invalid Parameter! 'callback' is null.")
                return
            }

            if (activity == null || activity.isFinishing) {
                callback.onResult(KGTResult.getResult(4000, "'activity' is null or not running."))
                return
            }

            // A new scope is created for each call and no reference to it is kept, so the launched
            // work cannot be cancelled from here.
            CoroutineScope(Dispatchers.IO).launch {
                verifyIdentificationBody(activity, callback)
            }
        }

        @JvmStatic
        fun verifyIdentification(activity: Activity?, idpCode: String?, callback: KGTResultCallback<Void>?) {
            KGTLogger.i(OBJECT_NAME, "[verifyIdentification]")
            if (callback == null) {
                KGTLogger.e(OBJECT_NAME, "verifyIdentification: Invalid Parameter! 'callback' is null.")
                return
            }

            if (activity == null || activity.isFinishing) {
                callback.onResult(KGTResult.getResult(4000, "'activity' is null or not running."))
                return
            }

            CoroutineScope(Dispatchers.IO).launch {
                verifyIdentificationBody(activity, callback, idpCode)
            }
        }

        @JvmStatic
        fun login(activity: Activity?, code: KGTIdpProfile.KGTIdpCode? = null, callback: KGTResultCallback<Void>?) {
            KGTLogger.i(OBJECT_NAME, "[login]")
            // The trace is obtained before the argument checks, so it is created even when the
            // call is then rejected.
            val trace = EventSender.getFirebaseTrace(CLASS_NAME_KEY, "login")
            if (callback == null) {
                KGTLogger.w(OBJECT_NAME, "login: Invalid Parameter! 'callback' is null.")
                return
            }

            // Same rejection rules as verifyIdentification; a null code is passed through to
            // loginBody unchanged.
            if (activity == null || activity.isFinishing) {
                callback.onResult(KGTResult.getResult(4000, "'activity' is null or not running."))
                return
            }

            CoroutineScope(Dispatchers.IO).launch {
                loginBody(code, activity, callback, trace)
            }
        }

        @JvmStatic
        fun login(activity: Activity?, callback: KGTResultCallback<Void>?) {
            login(activity = activity, code = null, callback = callback)
        }

        @JvmStatic
        fun connect(activity: Activity?, code: KGTIdpProfile.KGTIdpCode? = null, callback: KGTResultCallback<Void>?) {
            KGTLogger.i(OBJECT_NAME, "[connect]")
            val trace = EventSender.getFirebaseTrace(CLASS_NAME_KEY, "connect")
            if (callback == null) {
                KGTLogger.w(OBJECT_NAME, "connect: Invalid Parameter! 'callback' is null.")
                return
            }

            // Same checks as login; the result reaches the callback through notifyConnectResult
            // rather than directly.
            if (activity == null || activity.isFinishing) {
                callback.onResult(KGTResult.getResult(4000, "'activity' is null or not running."))
                return
            }

            CoroutineScope(Dispatchers.IO).launch {
                // connectInBackground delivers the result on Main, where it is logged and handed on.
                connectInBackground(code, activity, trace) { notifyConnectResult(it, callback) }
            }
        }

        @JvmStatic
        fun connect(activity: Activity?, callback: KGTResultCallback<Void>?) {
            connect(activity = activity, code = null, callback = callback)
        }

        @JvmStatic
        fun logout(activity: Activity?, shouldDeleteUserData: Boolean = true, callback: KGTResultCallback<Void>?) {
            KGTLogger.i(OBJECT_NAME, "[logout]")
            if (callback == null) {
                KGTLogger.w(OBJECT_NAME, "logout: Invalid Parameter! 'callback' is null.")
                return
            }

            // Unlike login, a finishing activity is accepted here; only a null activity is
            // rejected with 4000.
            if (activity == null) {
                callback.onResult(KGTResult.getResult(4000, "'activity' is null."))
                return
            }

            CoroutineScope(Dispatchers.IO).launch {
                logoutBody(activity, shouldDeleteUserData, callback)
            }
        }

        @JvmStatic
        fun unregister(activity: Activity?, shouldDeleteUserData: Boolean = true, callback: KGTResultCallback<Void>?) {
            KGTLogger.i(OBJECT_NAME, "[unregister]")
            if (callback == null) {
                KGTLogger.w(OBJECT_NAME, "unregister: Invalid Parameter! 'callback' is null.")
                return
            }

            // As in logout, only a null activity is rejected, and a finishing one still proceeds.
            if (activity == null) {
                callback.onResult(KGTResult.getResult(4000, "'activity' is null."))
                return
            }

            CoroutineScope(Dispatchers.IO).launch {
                unregisterBody(activity, shouldDeleteUserData, callback)
            }
        }

        @JvmStatic
        fun paymentUserId(callback: KGTResultCallback<String>?) {
            KGTLogger.i(OBJECT_NAME, "[paymentUserId]")
            // The callback may be null here. Without a player it gets 3002, or nothing if it is
            // null, and the body is never launched.
            if (CoreManager.getInstance().player == null) {
                callback?.onResult(KGTResult.getResult(3002, "Not Authorized"))
                return
            }

            // With a player present, the body starts even when the callback is null.
            CoroutineScope(Dispatchers.IO).launch {
                paymentUserIdBody(callback)
            }
        }

        @JvmStatic
        fun isEnablePush(pushOption: KGTPushOption): Boolean {
            KGTLogger.i(OBJECT_NAME, "[isEnablePush]: $pushOption")
            // Three gates in turn give false: an unsupported push feature or no player, then
            // notifications turned off for PUSH_CHANNEL, then the stored option itself.
            if (FeatureSupport.isNotSupportedFeature(FeatureSupport.Feature.push) || CoreManager.getInstance().player == null) {
                return false
            }

            if (!NotificationUtils.isNotificationEnable(CoreManager.getInstance().context, PUSH_CHANNEL)) {
                return false
            }

            return try {
                val pushOptions = CoreManager.getInstance().player!!.pushOptions
                // Options are keyed by the lowercase enum name, so Night looks up "night". A
                // missing or null entry gives false, and a non-Boolean value throws on the cast
                // and is caught as false.
                if (pushOptions.containsKey(pushOption.name.lowercase())) {
                    pushOptions[pushOption.name.lowercase()] as Boolean? ?: false
                } else {
                    false
                }
            } catch (e: Exception) {
                KGTLogger.e(OBJECT_NAME, e.toString(), e)
                false
            }
        }

        @JvmStatic
        fun enablePush(pushOption: KGTPushOption, enabled: Boolean, callback: KGTResultCallback<Void>?) {
            KGTLogger.i(OBJECT_NAME, "[enablePush]: $pushOption, enable:  ${if (enabled) "true" else "false"}")
            if (callback == null) {
                KGTLogger.e(OBJECT_NAME, "enablePush: Invalid Parameter! 'callback' is null.")
                return
            }

            // Order matters to callers. A null callback is only logged, an unsupported push
            // feature returns 5001 before authorization is checked, and a missing player returns
            // 3002.
            if (FeatureSupport.isNotSupportedFeature(FeatureSupport.Feature.push)) {
                callback.onResult(KGTResult.getResult(5001, "pushOption is empty."))
                return
            }

            if (CoreManager.getInstance().player == null) {
                callback.onResult(KGTResult.getResult(3002, "Not Authorized."))
                return
            }

            CoroutineScope(Dispatchers.IO).launch {
                enablePushInBackground(pushOption, enabled, callback)
            }
        }

    }

    /**
     * Returns an empty map when not authorized, when the player or its agreement is null, or when
     * reading them throws.
     */
    fun getAgreements(): Map<String, String> {
        var agreements: Map<String, String> = HashMap()
        if (CoreManager.getInstance().isNotAuthorized) {
            return agreements
        }
        try {
            CoreManager.getInstance().player?.agreement?.let {
                agreements = it
            }
        } catch (e: Exception) {
            KGTLogger.e(OBJECT_NAME, e.toString(), e)
        }
        return agreements
    }

    @JvmName("getConnectedIdpList")
    fun getConnectedIdpList(): List<KGTIdpProfile.KGTIdpCode> {
        // Reads the raw connectedIdpSet strings, not the list of names that currentPlayer adds.
        // Any failure yields an empty list without logging.
        return try {
            ParameterConverter.toStringList(get("connectedIdpSet")).map {
                KGTIdpProfile.KGTIdpCode.getIdpCode(it)
            }.toList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    @JvmName("getCustomProperties")
    fun getCustomProperties(): Map<String, String>? {
        try {
            // Follows info, then its data entry, then customProperty. Returns null if
            // customProperty is absent or any conversion throws.
            return ParameterConverter.toObjectMap(getJsonObject("info")?.get("data"))
                .get("customProperty")
                ?.let { ParameterConverter.toStringMap(it) }
        } catch (e: Exception) {
            KGTLogger.e(OBJECT_NAME, e.toString(), e)
        }
        return null
    }

    val playerId: String
        get() {
            // A missing id fails the non-null cast, so it is logged and gives an empty string; a
            // non-String value is handled the same way.
            return try {
                get(KEY_PLAYER_ID) as String
            } catch (e: Exception) {
                KGTLogger.e(OBJECT_NAME, e.toString(), e)
                ""
            }
        }

    val playerNickname: String
        get() {
            // The nullable cast lets a missing nickname give an empty string silently; only a
            // non-String value is logged.
            return try {
                get(KEY_PLAYER_NICKNAME) as String? ?: ""
            } catch (e: Exception) {
                KGTLogger.e(OBJECT_NAME, e.toString(), e)
                ""
            }
        }

    val memberKey: String
        get() = try {
            (get("memberKey") as String?) ?: ""
        } catch (e: Exception) {
            KGTLogger.e(OBJECT_NAME, e.toString(), e)
            ""
        }

    val isOnline: Boolean
        get() {
            // A missing flag gives false. A non-Boolean value throws on the cast and also gives
            // false, without logging.
            return try {
                ((get(KEY_IS_ONLINE) ?: false) as Boolean)
            } catch (e: Exception) {
                false
            }
        }

    val registTime: Long
        get() {
            try {
                get("firstLoginTime")?.let {
                    // Accepts several stored forms. A Double such as 1.5E3 truncates to 1500, and
                    // a String such as "1500" parses to 1500. A non-numeric string throws, is
                    // logged and gives 0.
                    return when (it) {
                        is Long -> {
                            it
                        }
                        is Number -> {
                            it.toLong()
                        }
                        is String -> {
                            it.toLong()
                        }
                        else -> {
                            0L
                        }
                    }
                }
            } catch (e: Exception) {
                KGTLogger.e(OBJECT_NAME, e.toString(), e)
            }
            // Reached when firstLoginTime is missing or when conversion failed.
            return 0
        }

    @get:JvmName("getIdpProfile")
    @set:JvmName("setIdpProfile")
    var idpProfile: KGTIdpProfile?
        get() {
            // A stored value of another type makes this cast throw, and nothing here catches it.
            return super.get(KEY_IDP_PROFILE) as KGTIdpProfile?
        }
        set(kgtIdpProfile) {
            // A null profile is ignored, leaving any stored profile in place. Otherwise the
            // profile is stamped with this player's id before it is stored.
            kgtIdpProfile?.let {
                it.put(KEY_PLAYER_ID, playerId)
                this.put(KEY_IDP_PROFILE, kgtIdpProfile)
            }
        }

    enum class KGTPushOption {
        Player,
        Night;
        companion object {
            /**
             * Matches case-insensitively, so "NIGHT" gives Night; null or any unknown name falls
             * back to Player.
             */
            fun get(name: String?): KGTPushOption {
                return when (name?.lowercase()) {
                    Player.name.lowercase() -> Player
                    Night.name.lowercase() -> Night
                    else -> Player
                }
            }
        }
    }
}
