/*
 * Offers KakaoTalk channel, profile, friend, message and settings requests through two routes. The
 * public methods run a loader call on an IO coroutine, then switch to the main thread to hand the
 * result to an optional callback and post an event through EventSender. initialize() registers
 * broker handlers named "KakaoTalk.<method>" that call the same loaders directly inside the
 * request and wrap success content in a map under "result". Handlers exist only after initialize()
 * runs, while the public methods work without it.
 */
package com.teltarix

import kakaotalk.KGTFriendLoader
import kakaotalk.KGTTalkProfileLoader
import event.EventSender
import util.ParameterConverter
import android.app.Activity
import com.teltarix.broker.InterfaceBrokerHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * KakaoTalk 서비스 관련 Interface
 */
object KGTKakaoTalk {
    /**
     * Serves as the log tag and as the prefix of every broker name, giving names such as
     * "KakaoTalk.friends".
     */
    private const val OBJECT_NAME = "KakaoTalk"
    /**
     * Class key attached to every event this object sends, on both routes.
     */
    private const val CLASS_NAME_KEY = "KGTKakaoTalk"

    /**
     * 카카오톡 채널 추가 요청.
     * @param channelId 추가할 카카오톡 채널 Id
     * @param callback 성공 여부에 따라 실행될 callback
     */
    @JvmStatic
    fun addChannel(channelId: Int, callback: KGTResultCallback<Void>?) {
        KGTLogger.i(OBJECT_NAME, "[addChannel]: $channelId")
        // A null callback is only logged: the request still runs and the event is still sent.
        if (callback == null) {
            KGTLogger.w(OBJECT_NAME, "addChannel: Invalid Parameter! 'callback' is null.")
        }
        // A new scope is made per call and is not tied to the caller. The loader runs off the main
        // thread, and the result comes back on Main so callbacks may touch UI.
        CoroutineScope(Dispatchers.IO).launch {
            val result = KGTFriendLoader.addChannel(channelId)
            withContext(Dispatchers.Main) {
                KGTLogger.i(OBJECT_NAME, "[addChannel]: callback: $result")
                callback?.onResult(result)
                // The event is sent after the callback returns, with the same result object.
                EventSender.sendEvent(CLASS_NAME_KEY, "addChannel", result)
            }
        }
    }

    /**
     * 카카오톡 프로필 정보를 가져옴.
     * @param callback 성공 여부에 따라 실행될 callback
     */
    @JvmStatic
    fun talkProfile(callback: KGTResultCallback<KGTKakaoTalkProfile>?) {
        KGTLogger.i(OBJECT_NAME, "[talkProfile]")
        CoroutineScope(Dispatchers.IO).launch {
            val result = KGTTalkProfileLoader.loadTalkProfile()
            withContext(Dispatchers.Main) {
                // If the callback is null, this block is skipped, so no log line and no event are
                // produced for this request.
                callback?.let {
                    KGTLogger.i(OBJECT_NAME, "[talkProfile]: callback: ${result.code}")
                    val talkProfileResult = if (result.isSuccess) {
                        // On success the content is assumed non-null and wrapped as
                        // KGTKakaoTalkProfile; a null content would throw here on the main thread.
                        KGTResult.getSuccessResult(KGTKakaoTalkProfile(result.content!!))
                    } else {
                        // On failure the loader's status is copied into a result typed for the
                        // profile, without content.
                        KGTResult.getResult(result)
                    }
                    callback.onResult(talkProfileResult)
                    // The event carries the raw loader result, not the wrapped profile the
                    // callback received.
                    EventSender.sendEvent(CLASS_NAME_KEY, "talkProfile", result)
                }
            }
        }
    }

    /**
     * 친구 목록을 가져옴.
     * @param callback 성공 여부에 따라 실행될 callback
     */
    @JvmStatic
    fun friends(callback: KGTResultCallback<List<KGTPlayer>>?) {
        KGTLogger.i(OBJECT_NAME, "[friends]")
        CoroutineScope(Dispatchers.IO).launch {
            val result = KGTFriendLoader.loadFriendPlayers()
            withContext(Dispatchers.Main) {
                // As in talkProfile, the event is sent only when a callback was supplied.
                callback?.let {
                    KGTLogger.i(OBJECT_NAME, "[friends]: callback: ${result.code}")
                    // The loader result already has the callback's type, so it is passed through
                    // unchanged.
                    callback.onResult(result)
                    EventSender.sendEvent(CLASS_NAME_KEY, "friends", result)
                }
            }
        }
    }

    /**
     * 카카오톡 친구에게 게임 메시지를 전송.
     * @param kakaoProfile 카카오 친구 프로필
     * @param templateId 게임 메시지 템플릿 ID
     * @param args 게임 메시지 템플릿 변수
     * @param callback 성공 여부에 따라 실행될 callback
     */
    @JvmStatic
    fun sendGameMessage(
        kakaoProfile: KGTKakaoFriendProfile?,
        templateId: String?,
        args: Map<String, String>?,
        callback: KGTResultCallback<Boolean>?
    ) {
        // No logging or argument checks: null profile, template or args go straight to the loader.
        CoroutineScope(Dispatchers.IO).launch {
            val result = KGTFriendLoader.sendGameMessage(kakaoProfile, templateId, args)
            withContext(Dispatchers.Main) {
                callback?.onResult(result)
                EventSender.sendEvent(CLASS_NAME_KEY, "sendGameMessage", result)
            }
        }
    }

    /**
     * 친구 초대를 위한 메시지 보내기.
     * @param activity 호출할 Activity 객체.
     * @param isSingle 단일선택 여부
     * @param isPopup Popup 사용 여부
     * @param templateId 게임 메시지 템플릿 ID
     * @param args 게임 메시지 템플릿 변수
     * @param callback 성공 여부에 따라 실행될 callback
     */
    @JvmStatic
    fun sendInviteMessage(
        activity: Activity?,
        isSingle: Boolean,
        isPopup: Boolean,
        templateId: String?,
        args: Map<String, String>?,
        callback: KGTResultCallback<List<KGTKakaoUser>>?
    ) {
        KGTLogger.v(OBJECT_NAME, "sendSingleInviteMessage: " + " Activity : " + activity + " IsPopup : " + isPopup + " Template : " + templateId)
        if (callback == null) {
            KGTLogger.w(OBJECT_NAME, "sendSingleInviteMessage: Invalid Parameter! 'callback' is null.")
        }
        // This check runs on the caller's thread before any coroutine starts. A missing or
        // finishing activity yields code 4000 at once, and no event is sent.
        if (activity == null || activity.isFinishing) {
            val result = KGTResult.getResult<List<KGTKakaoUser>>(4000, "'activity' is null or not running.")
            callback?.onResult(result)
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val result = KGTFriendLoader.sendInviteMessage(activity, isSingle, isPopup, templateId, args)
            withContext(Dispatchers.Main) {
                KGTLogger.i(OBJECT_NAME, "[sendSingleInviteMessage]: callback: $result")
                callback?.onResult(result)
                EventSender.sendEvent(CLASS_NAME_KEY, "sendInviteMessage", result)
            }
        }
    }

    /**
     * 카카오톡 설정을 표시.
     * @param activity 호출할 Activity 객체.
     * @param callback 성공 여부에 따라 실행될 callback
     */
    @JvmStatic
    fun showSetting(activity: Activity?, callback: KGTResultCallback<Boolean>?) {
        // Unlike sendInviteMessage, the activity is not checked here and is passed to the loader
        // as given.
        CoroutineScope(Dispatchers.IO).launch {
            val result = KGTFriendLoader.showSetting(activity)
            withContext(Dispatchers.Main) {
                callback?.onResult(result)
                EventSender.sendEvent(CLASS_NAME_KEY, "showSetting", result)
            }
        }
    }

    /**
     * InterfaceBroker Service 등록.
     */
    private fun initInterfaceBroker() {
        // Broker handlers call the loaders synchronously on whatever thread the broker invokes
        // them. On failure getResult<Void>(result) keeps the loader's status but no content, and
        // on success the content is returned under "result".
        InterfaceBrokerHandler.registerInterfaceBroker("$OBJECT_NAME.showSetting", object: InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {
                val result = KGTFriendLoader.showSetting(activity)
                EventSender.sendEvent(CLASS_NAME_KEY, "showSetting", result)
                return if (result.isNotSuccess) {
                    KGTResult.getResult<Void>(result)
                } else {
                    KGTResult.getSuccessResult(mapOf<String, Any>("result" to result.content!!))
                }
            }
        })
        InterfaceBrokerHandler.registerInterfaceBroker("$OBJECT_NAME.talkProfile", object: InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {
                val result = KGTTalkProfileLoader.loadTalkProfile()
                KGTLogger.i(OBJECT_NAME, "[talkProfile]: callback: ${result.code}")
                EventSender.sendEvent(CLASS_NAME_KEY, "talkProfile", result)
                return if (result.isNotSuccess) {
                    KGTResult.getResult<Void>(result)
                } else {
                    KGTResult.getSuccessResult(mapOf<String, Any>("result" to KGTKakaoTalkProfile(result.content!!)))
                }
            }
        })
        InterfaceBrokerHandler.registerInterfaceBroker("$OBJECT_NAME.friends", object: InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {
                val result = KGTFriendLoader.loadFriendPlayers()
                // Failures are returned exactly as the loader produced them. This handler sends no
                // event on either outcome.
                if (result.isNotSuccess) {
                    return result
                }
                val players = result.content!!
                // Before returning, each player gets its isOnline value stored under the key
                // "isOnline" through put.
                players.forEach { player -> player.put("isOnline", player.isOnline) }
                return KGTResult.getSuccessResult(mapOf<String, Any>("result" to players))
            }
        })
        InterfaceBrokerHandler.registerInterfaceBroker("$OBJECT_NAME.sendGameMessage", object: InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {
                // The "kakaoProfile" parameter is converted to an object map and wrapped as a
                // profile. Template arguments are read from "argumentDic".
                val profile = KGTKakaoProfile(
                    ParameterConverter.toObjectMap(request.getParameter("kakaoProfile"))
                )
                val templateId: String? = request.getParameter("templateId")
                val args = ParameterConverter.toStringMap(request.getParameter("argumentDic"))
                val result = KGTFriendLoader.sendGameMessage(profile, templateId, args)
                // This route's event name is "sendNewGameMessage", while the direct method sends
                // "sendGameMessage", so listeners must watch both names.
                EventSender.sendEvent(CLASS_NAME_KEY, "sendNewGameMessage", result)
                return if (result.isNotSuccess) {
                    KGTResult.getResult<Void>(result)
                } else {
                    KGTResult.getSuccessResult(mapOf<String, Any>("result" to result.content!!))
                }
            }
        })
        InterfaceBrokerHandler.registerInterfaceBroker("$OBJECT_NAME.sendInviteMessage", object: InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {
                // Absent flags default to true, so a request with neither parameter sends a
                // single-select popup invite.
                val isSingle: Boolean = request.getParameter("isSingle") ?: true
                val isPopup: Boolean = request.getParameter("isPopup") ?: true
                val templateId: String? = request.getParameter("templateId")
                val args = ParameterConverter.toStringMap(request.getParameter("argumentDic"))
                val result = KGTFriendLoader.sendInviteMessage(activity, isSingle, isPopup, templateId, args)
                return if (result.isSuccess) {
                    KGTResult.getSuccessResult(mapOf<String, Any>("result" to result.content!!))
                } else {
                    // Unlike the other handlers, a failure here keeps the loader's content along
                    // with code and message. No event is sent from this handler.
                    KGTResult.getResult(result.code, result.message, result.content)
                }
            }
        })
        InterfaceBrokerHandler.registerInterfaceBroker("$OBJECT_NAME.addChannel", object: InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {
                // "channelId" is required, and a missing value throws here. Any Number is accepted
                // and then truncated by toInt, so 12.7 becomes channel 12.
                val channelId: Number = request.getParameter("channelId")!!
                val result = KGTFriendLoader.addChannel(channelId.toInt())
                EventSender.sendEvent(CLASS_NAME_KEY, "addChannel", result)
                return if (result.isNotSuccess) {
                    KGTResult.getResult<Void>(result)
                } else {
                    // Success carries no payload, only the success status.
                    KGTResult.getSuccessResult<Void>()
                }
            }
        })
    }

    /**
     * KGTKakaoTalk 초기화 작업.
     */
    fun initialize() {
        // Must run before the broker can resolve any "KakaoTalk.*" name, because registration
        // happens only here.
        initInterfaceBroker()
    }
}
