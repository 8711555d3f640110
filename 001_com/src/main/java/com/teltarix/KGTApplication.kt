/*
 * Exposes the SDK's application lifecycle (init, start, pause, resume), app-group info, option
 * lookups, the store review prompt and online push delivery, both as @JvmStatic functions and as
 * named entries such as "Application.start" registered with InterfaceBrokerHandler. Each broker
 * entry reads its parameters and calls the matching function. For callback-based functions it
 * waits on a MutexLock that the callback fills, so the broker can return the result directly.
 * initSDK stores tempConfig, which appGroupInfos and start require, so initSDK must run before
 * them. Push messages from OnlinePushSource pass through OnlinePushManager into a bounded queue
 * and to registered listeners.
 */
package com.teltarix

import event.EventSender
import android.app.Activity
import android.util.Log
import push.OnlinePushSource
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.teltarix.broker.InterfaceBrokerHandler
import util.ParameterConverter
import concurrent.MutexLock
import testmode.TestModeChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import core.SdkController
import options.CustomOptions
import options.GameOptions
import java.util.concurrent.locks.ReentrantLock

/**
 * As a Kotlin object, the init block runs once, on first access to any member, so the brokers are
 * registered and the modules initialized before that first call proceeds.
 */
object KGTApplication {
    /**
     * Class key for EventSender traces and events, while OBJECT_NAME below is the log tag.
     */
    private const val CLASS_NAME_KEY = "KGTApplication"
    private const val OBJECT_NAME = "Application"

    private val onlinePushManager = OnlinePushManager()
    /**
     * Set only by initSDK. appGroupInfos and start check isInitialized and isEmpty() before
     * reading it, and start may overwrite its appId.
     */
    internal lateinit var tempConfig: KGTConfig

    init {
        OnlinePushSource.addOnlinePushListener(onlinePushManager)

        InterfaceBrokerHandler.registerInterfaceBroker("Application.initSDK", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {

                // The whole SDK configuration arrives as one "config" map, and each field below is
                // read from it by key.
                val config = ParameterConverter.toObjectMap(request.getParameter("config"))

                val appId = config["appId"] as String?
                val appVersion = config["appVersion"] as String?
                val marketCode = config["market"] as String?
                val serverType = KGTServerType.get(config["serverType"] as String?)
                val logLevel = KGTLogLevel.get(config["logLevel"] as String?)
                val theme = KGTTheme.get(config["theme"] as String?)

                val sdkConfig = KGTConfig()

                // A null or empty appId selects app-group mode: "abc" calls setAppInfo with
                // appSecret, while "" or a missing appId calls setAppGroupInfos with appGroupId
                // and the "apps" string map.
                if (appId == null || appId.isEmpty()) {
                    sdkConfig.setAppGroupInfos(
                        config["appGroupId"] as String?,
                        ParameterConverter.toStringMap(config["apps"]),
                        appVersion,
                        marketCode,
                        serverType,
                        logLevel,
                        theme)
                } else {
                    sdkConfig.setAppInfo(appId, config["appSecret"] as String?, appVersion, marketCode, serverType, logLevel, theme)
                }

                // initSDK returns no result, so the broker reports success with an empty map once
                // it returns.
                initSDK(activity, sdkConfig)
                return KGTResult.getSuccessResult(emptyMap<String, Any>())
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("Application.appGroupInfos", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {

                // Holds the async result: the callback stores it in content and calls unlock().
                val resultLock = MutexLock.createLock<KGTResult<List<KGTAppInfo>>>()

                appGroupInfos(activity, object : KGTResultCallback<List<KGTAppInfo>> {
                    override fun onResult(result: KGTResult<List<KGTAppInfo>>) {
                        resultLock.content = result
                        resultLock.unlock()
                    }
                })

                // Pairs with the callback's unlock(), and content is read only after this call, so
                // it holds the result the callback stored.
                resultLock.lock()

                val result = resultLock.content!!

                // A failure is passed through unchanged, while a success wraps the app list under
                // "result".
                if (!result.isSuccess) {
                    return result
                }

                val appGroups = mapOf<String, Any>("result" to result.content!!)

                return KGTResult.getSuccessResult(appGroups)
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("Application.start", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {

                // Optional: when absent or empty, start falls back to the appId already held in
                // tempConfig.
                val appId: String? = request.getParameter("appId") as String?

                val resultLock = MutexLock.createLock<KGTResult<Void>>()

                start(activity, appId, object : KGTResultCallback<Void> {
                    override fun onResult(result: KGTResult<Void>) {
                        resultLock.content = result
                        resultLock.unlock()
                    }
                })

                resultLock.lock()

                val result = resultLock.content!!

                // Both outcomes carry isTestMode, and a failure keeps the code and message from
                // start while adding this data.
                if (result.isSuccess) {
                    val data = mapOf<String, Any>("isTestMode" to TestModeChecker.isTestMode(activity))

                    return KGTResult.getSuccessResult(data)
                }

                val data = mapOf<String, Any>("isTestMode" to TestModeChecker.isTestMode(activity))

                return KGTResult.getResult<Map<String, Any>>(result.code, result.message, data)
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("Application.resume", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {

                val resultLock = MutexLock.createLock<KGTResult<Void>>()

                resume(activity, object : KGTResultCallback<Void> {
                    override fun onResult(result: KGTResult<Void>) {
                        resultLock.content = result
                        resultLock.unlock()
                    }
                })

                resultLock.lock()

                val result = resultLock.content!!

                // The resume result is returned as the callback gave it.
                return result
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("Application.pause", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {

                val resultLock = MutexLock.createLock<KGTResult<Void>>()

                pause(activity, object : KGTResultCallback<Void> {
                    override fun onResult(result: KGTResult<Void>) {
                        resultLock.content = result
                        resultLock.unlock()
                    }
                })

                resultLock.lock()

                val result = resultLock.content!!

                return result
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("Application.isEvaluationState", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {


                // True only when the appVerSvcStatus option equals "evaluation", ignoring case.
                val result = isEvaluationState
                return KGTResult.getSuccessResult(mapOf<String, Any>("result" to result))
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("Application.gameServerAddress", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {


                val result = gameServerAddress
                // Any? is needed because the address option may be missing and then yields null.
                return KGTResult.getSuccessResult(mapOf<String, Any?>("result" to result))
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("Application.cDNAddress", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {


                val result = CDNAddress
                return KGTResult.getSuccessResult(mapOf<String, Any?>("result" to result))
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("Application.optionValue", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {

                // A null key is passed straight to GameOptions without a check here.
                val key = request.getParameter("key") as String?
                val result = GameOptions.getValue(key)
                return KGTResult.getSuccessResult(mapOf<String, Any?>("result" to result))
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("Application.customOptionValue", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {

                val key = request.getParameter("key") as String?

                if (key == null) {
                    // Unlike customOptionValue, only a null key gives 4000 here. An empty string
                    // is looked up, and the lookup runs on the caller's thread.
                    return KGTResult.getResult<Map<String, Any>>(4000, "query key is empty.")
                }

                val value = CustomOptions.getValue(key)

                if (value == null) {
                    // A missing value is reported as 1001 rather than as success with null.
                    return KGTResult.getResult<Map<String, Any>>(1001, "has no data.")
                }

                return KGTResult.getSuccessResult(mapOf<String, Any>("result" to value))
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("Application.appUpdateStatus", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {


                val result = appUpdateStatus()
                // The enum's name is returned as a string, so callers compare names, not codes.
                return KGTResult.getSuccessResult(mapOf<String, Any>("result" to result.name))
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("Application.marketUrl", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {


                val result = marketUrl()
                return KGTResult.getSuccessResult(mapOf<String, Any>("result" to result))
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("Application.requestMarketReviewPopup", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {

                // Success is returned at once. The review flow finishes later, and its outcome is
                // only logged.
                requestMarketReview(activity)

                return KGTResult.getSuccessResult<Void>()
            }
        })

        // Runs after all brokers are registered, still inside the first access to the object.
        initModule()
    }

    /**
     * Receives every online push and acts only on the one URI below, copying each message into a
     * shared queue and out to listeners.
     */
    private class OnlinePushManager : OnlinePushSource.OnlinePushListener {
        override fun onMessage(uri: String?, message: Map<String, Any>?) {
            try {
                // A null uri or any other URI fails this comparison and is ignored.
                if (onlinePushUri.equals(uri, ignoreCase = true)) {
                    val copy = HashMap<String, Any>()
                    // The queue keeps its own map copy. A null message throws here and is logged
                    // by the catch below.
                    copy.putAll(message!!)

                    notifyMessage(copy)
                }
            } catch (e: Exception) {
                KGTLogger.e(OBJECT_NAME, e.toString(), e)
            }
        }

        companion object {
            private const val onlinePushUri = "push://v2/online/onMessage"

            /**
             * Lives in the companion, so it is shared by all instances. It is read and written
             * only while onlinePushListLock is held.
             */
            private val onlinePushList : MutableList<Map<String, Any>> = ArrayList()
            /**
             * Guarded by synchronizing on the set itself. LinkedHashSet keeps registration order
             * and ignores a listener added twice.
             */
            val onlinePushListeners : MutableSet<KGTOnlineNotificationListener> = LinkedHashSet()

            private val onlinePushListLock = ReentrantLock()
            /**
             * Waited on by getMessage and signalled by notifyMessage, always under
             * onlinePushListLock.
             */
            private val condition = onlinePushListLock.newCondition()
        }

        // Queues the message (keeping at most 100), wakes waiting readers and notifies the listeners
        private fun notifyMessage(message: Map<String, Any>) {
            KGTLogger.d(OBJECT_NAME, "notifyMessage: $message")

            onlinePushListLock.lock()
            try {
                // With 100 queued, the oldest entry at index 0 is dropped before the add, so the
                // size stays at 100.
                if (onlinePushList.size >= 100) {
                    onlinePushList.removeAt(0)
                }
                onlinePushList.add(message)
                // Wakes every waiting getMessage, and each one re-checks the queue before taking a
                // message.
                condition.signalAll()
            } finally {
                onlinePushListLock.unlock()
            }

            // Listeners are called after the queue lock is released. One listener throwing is
            // logged and does not stop the rest.
            synchronized(onlinePushListeners) {
                for (listener in onlinePushListeners) {
                    try {
                        listener.onMessage(message)
                    } catch (e: Exception) {
                        KGTLogger.e(OBJECT_NAME, e.toString(), e)
                    }
                }
            }
        }

        // Blocks until a queued message is available
        fun getMessage() : Map<String, Any>?{
            var message : Map<String, Any>?

            onlinePushListLock.lock()
            try {
                // The loop re-checks after every wakeup. An interrupt is only printed, and waiting
                // continues.
                while(onlinePushList.isEmpty()) {
                    try {
                        KGTLogger.d(OBJECT_NAME, "waitOnlinePushMessage")
                        condition.await()
                    } catch(e : InterruptedException) {
                        e.printStackTrace()
                    }
                }

                message = if (onlinePushList.isEmpty()) {
                    null
                } else {
                    // Takes the oldest message, so readers receive messages in arrival order.
                    onlinePushList.removeAt(0)
                }
            } finally {
                onlinePushListLock.unlock()
            }
            return message
        }
    }

    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun interface KGTOnlineNotificationListener {

        fun onMessage(message: Map<String, Any>)
    }

    /**
     * A null callback is logged and gets no result at all. A null activity gives 4000, and a
     * missing or empty config gives 3001. Otherwise the apps load on IO, and the result is
     * delivered on Main.
     */
    @JvmStatic
    fun appGroupInfos(activity: Activity?, callback: KGTResultCallback<List<KGTAppInfo>>?) {
        KGTLogger.i(OBJECT_NAME, "[appGroupInfos]")

        if (callback == null) {
            Log.e(OBJECT_NAME, "resume: Invalid Parameter! 'callback' is null.")
            return
        }

        if (activity == null) {
            val result = KGTResult.getResult<List<KGTAppInfo>>(4000, "'activity' is null.")
            callback.onResult(result)
            return
        }

        // isInitialized must be checked first, because reading an uninitialized lateinit throws
        // UninitializedPropertyAccessException.
        if (!::tempConfig.isInitialized || tempConfig.isEmpty()) {
            val result = KGTResult.getResult<List<KGTAppInfo>>(3001, "'config' is empty. please call 'initSDK' first.")
            callback.onResult(result)
            return
        }

        // The trace is created before the launch so it spans the async load, and it is closed
        // after the callback returns.
        val eventTrace = EventSender.getFirebaseTrace(CLASS_NAME_KEY, "appGroupInfos")

        CoroutineScope(Dispatchers.IO).launch {
            val result = SdkController.loadAppInfos(activity)

            withContext(Dispatchers.Main) {
                callback.onResult(result)
            }

            eventTrace.setTraceResult(result)
        }
    }

    @JvmStatic
    fun appUpdateStatus(): KGTAppUpdateStatus {
        // Maps the raw code from GameOptions to the enum through updateStatus.
        return updateStatus(GameOptions.appUpdateStatus.code)
    }

    @JvmStatic
    fun customOptionValue(key: String?, callback: KGTResultCallback<String>?) {
        // A null callback is only warned about: the checks still run, and the lookup below still
        // runs with nobody to receive the result.
        if (callback == null) {
            KGTLogger.w(OBJECT_NAME, "pause: Invalid Parameter! 'callback' is null.")
        }

        // Both null and empty keys give 4000 right away, on the caller's thread.
        if (key == null || key.isEmpty()) {
            val result = KGTResult.getResult<String>(4000, "query key is empty.")
            callback?.onResult(result)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            // The lookup runs on IO. The result, 1001 for a missing value or success with the
            // value, is built and delivered on Main.
            val value = CustomOptions.getValue(key)

            withContext(Dispatchers.Main) {
                if (callback != null) {
                    val result = if (value == null) {
                        KGTResult.getResult<String>(1001, "has no data.")
                    } else {
                        KGTResult.getSuccessResult(value)
                    }

                    callback.onResult(result)
                }
            }
        }
    }

    @JvmStatic
    val CDNAddress: String?
        get() = GameOptions.getValue("cdnAddr")

    @JvmStatic
    val gameServerAddress: String?
        get() = GameOptions.getValue("gameServerAddr")

    private fun initModule() {
        // KGTPlayer, KGTAgreement and KGTVideoFeed are called directly. The rest go through
        // reflection, so a module whose class is absent is skipped.
        KGTPlayer.initialize()
        invokeInitialize("com.teltarix.KGTCoupon")
        invokeInitialize("com.teltarix.KGTLeaderboard")
        invokeInitialize("com.teltarix.KGTLog")
        invokeInitialize("com.teltarix.KGTMessage")
        invokeInitialize("com.teltarix.KGTPromotion")
        invokeInitialize("com.teltarix.KGTWeb")
        KGTAgreement.initialize()
        KGTVideoFeed.initialize()

        invokeInitialize("com.teltarix.KGTKakaoProfile")
        invokeInitialize("com.teltarix.KGTSigninWithAppleProfile")
        invokeInitialize("com.teltarix.KGTAddOn")
        invokeInitialize("com.teltarix.KGTProtection")
        invokeInitialize("com.teltarix.KGTPayment")
        invokeInitialize("com.teltarix.KGTPaidItemBox")
    }

    @JvmStatic
    fun initSDK(activity: Activity?, config: KGTConfig) {
        // SdkController is initialized before the config is stored, and any earlier config is
        // replaced.
        SdkController.init(activity)

        tempConfig = config

        // The logging level from the new config takes effect immediately.
        KGTLogger.setLoggingLevel(tempConfig.getLogLevel().level)
    }

    // Calls the static initialize() of an optional module when it is present
    private fun invokeInitialize(clsNames:String) {
        try {
            // Throws when the module class is not present. That case, a missing public no-arg
            // initialize, or an exception inside it all end in the same "Not Used" debug log.
            val clazz = Class.forName(clsNames)
            KGTLogger.i(OBJECT_NAME, "clazz: " + clazz.name)

            val init = clazz.getMethod("initialize")
            // Invoking with a null receiver works only when initialize is a static method.
            init.invoke(null)

            KGTLogger.i(OBJECT_NAME, clsNames + "." + init + " is invoked")
        } catch (e: Exception) {
            KGTLogger.d(OBJECT_NAME, "Not Used $clsNames")
        }
    }

    @JvmStatic
    val isEvaluationState : Boolean
        get() {
            // Defaults to "" when the option is missing, which makes the result false.
            val appVerSvcStatus = GameOptions.getValue("appVerSvcStatus", "")

            return "evaluation".equals(appVerSvcStatus, ignoreCase = true)
        }

    @JvmStatic
    fun marketUrl(): String {
        return GameOptions.marketUrl
    }

    @JvmStatic
    fun optionValue(key: String?) : String? {
        return GameOptions.getValue(key)
    }

    @JvmStatic
    fun pause(activity: Activity?, callback: KGTResultCallback<Void>?) {
        KGTLogger.i(OBJECT_NAME, "[pause]")

        // A null callback is only warned about. The pause still runs, and the event is still sent.
        if (callback == null) {
            KGTLogger.w(OBJECT_NAME, "pause: Invalid Parameter! 'callback' is null.")
        }

        if (activity == null) {
            val result = KGTResult.getResult<Void>(4000, "'activity' is null.")
            callback?.onResult(result)
            // The event is sent on the failure path too, so every pause call is reported.
            EventSender.sendEvent(CLASS_NAME_KEY, "pause", result)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val result = SdkController.pause()

            withContext(Dispatchers.Main) {
                KGTLogger.i(OBJECT_NAME, "[pause]: callback: $result")
                callback?.onResult(result)
            }

            // Sent after the callback has run on Main, from the IO coroutine.
            EventSender.sendEvent(CLASS_NAME_KEY, "pause", result)
        }
    }

    @JvmStatic
    fun requestMarketReview(activity : Activity? ) {
        // The activity is required: null throws here.
        val manager: ReviewManager = ReviewManagerFactory.create(activity!!)
        val request: Task<ReviewInfo?> = manager.requestReviewFlow()

        request.addOnCompleteListener { task ->
            KGTLogger.d(OBJECT_NAME, "requestReviewFlow Finish")
            // On success, the ReviewInfo is passed to launchReviewFlow. On failure, only the
            // ReviewException error code is logged.
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo = task.result!!

                val flow = manager.launchReviewFlow(activity, reviewInfo)

                flow.addOnCompleteListener {
                    KGTLogger.d(OBJECT_NAME, "launchReviewFlow Finish")
                }
            } else {
                val exception = task.getException() as ReviewException?
                KGTLogger.e(OBJECT_NAME, "ReviewFlow ErrorCode : ${exception!!.errorCode}")
            }
        }
    }

    @JvmStatic
    fun resume(activity: Activity?, callback: KGTResultCallback<Void>?) {
        KGTLogger.i(OBJECT_NAME, "[resume]")

        // The trace is created before any check, so a null-activity failure is also recorded in
        // it.
        val eventTrace = EventSender.getFirebaseTrace(CLASS_NAME_KEY, "resume")

        if (callback == null) {
            KGTLogger.w(OBJECT_NAME, "resume: Invalid Parameter! 'callback' is null.")
        }

        if (activity == null) {
            val result = KGTResult.getResult<Void>(4000, "'activity' is null.")
            callback?.onResult(result)
            eventTrace.setTraceResult(result)
            EventSender.sendEvent(CLASS_NAME_KEY, "resume", result)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            // The resume runs on IO and the callback runs on Main. The trace and event are
            // recorded afterwards.
            val result = SdkController.resume(activity)

            withContext(Dispatchers.Main) {
                KGTLogger.i(OBJECT_NAME, "[resume]: callback: $result")

                callback?.onResult(result)
            }

            eventTrace.setTraceResult(result)
            EventSender.sendEvent(CLASS_NAME_KEY, "resume", result)
        }
    }

    @JvmStatic
    fun setOnlineNotificationListener(listener: KGTOnlineNotificationListener?) {
        KGTLogger.i(OBJECT_NAME, "[setOnlineNotificationListener]: $listener")

        // A null listener is rejected with an error log. There is no removal path, so listeners
        // stay registered.
        if (listener == null) {
            KGTLogger.e(OBJECT_NAME, "setOnlineNotificationListener: Invalid Parameter! 'listener' is null.")
            return
        }

        try {
            synchronized(OnlinePushManager.onlinePushListeners) {
                // Locks the same set that notifyMessage iterates over, so an add never overlaps a
                // delivery.
                OnlinePushManager.onlinePushListeners.add(listener)
            }
        } catch (e: Exception) {
            KGTLogger.e(OBJECT_NAME, e.toString(), e)
        }

    }

    @JvmStatic
    fun start(activity: Activity?, appId: String? = null, callback: KGTResultCallback<Void>?) {
        KGTLogger.i(OBJECT_NAME, "[start]: $appId")

        // A null callback ends the call with only a log, and nothing is started.
        if (callback == null) {
            Log.e(OBJECT_NAME, "start: Invalid Parameter! 'callback' is null.")
            return
        }

        if (activity == null) {
            val result = KGTResult.getResult<Void>(4000, "'activity' is null.")
            callback.onResult(result)
            return
        }

        if (!::tempConfig.isInitialized || tempConfig.isEmpty()) {
            val result = KGTResult.getResult<Void>(3001, "'config' is empty. please call 'initSDK' first.")
            callback.onResult(result)
            return
        }

        // Example: in app-group mode (no configured appId), start(activity, null, cb) gives 4000,
        // while start(activity, "g1", cb) proceeds.
        if ((appId == null || appId.isEmpty()) && (tempConfig.getAppId() == null || tempConfig.getAppId()!!.isEmpty())) {
            val result = KGTResult.getResult<Void>(4000, "The app using 'appGroup' has to set a selected appId.")
            callback.onResult(result)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            // A given appId replaces the configured one; otherwise the configured appId is used
            val temp = if (appId != null && appId.isNotEmpty()) {
                // The passed appId is written into tempConfig, so a later start with no appId
                // reuses it.
                tempConfig.setAppId(appId)
                appId
            } else {
                tempConfig.getAppId()!!
            }

            // The start runs on IO, and its result is handed to the callback on Main.
            val result = SdkController.start(activity, temp)

            withContext(Dispatchers.Main) {
                KGTLogger.i(OBJECT_NAME, "[start]: callback: $result")

                callback.onResult(result)
            }
        }
    }
}
