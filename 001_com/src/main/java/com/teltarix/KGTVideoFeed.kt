/*
 * Exposes the cinema reward feature in two ways: static methods that run CinemaRewardManager calls
 * on an IO coroutine and hand the result to a callback on the main dispatcher, and named broker
 * entries that return a KGTResult to the caller directly. The broker names "VideoFeed.showInApp"
 * and "VideoFeed.hasPendingReward" exist only after initialize runs. Both showInApp paths open a
 * trace before showing the dialog and set its result on the main dispatcher.
 */
package com.teltarix

import android.app.Activity
import cinema.CinemaRewardManager
import com.teltarix.broker.InterfaceBrokerHandler
import event.EventSender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 동영상 피드 기능에 대한 핸들러
 */
object KGTVideoFeed {
    /**
     * Passed to EventSender.getFirebaseTrace as the trace's class key, while OBJECT_NAME prefixes
     * log tags and broker names.
     */
    const val CLASS_NAME_KEY = "KGTVideoFeed"
    private const val OBJECT_NAME = "VideoFeed"

    /**
     * 동영상 피드 클릭 유무를 확인 합니다.
     *
     * @param callback [KGTResultCallback]
     */
    @JvmStatic
    fun hasPendingReward(callback: KGTResultCallback<Boolean>?) {
        KGTLogger.i(OBJECT_NAME, "hasPendingReward")
        CoroutineScope(Dispatchers.IO).launch {
            // The outer coroutine only starts this second IO coroutine and then finishes, so the
            // reward check runs here.
            CoroutineScope(Dispatchers.IO).launch {
                val result = CinemaRewardManager.hasPendingReward()
                withContext(Dispatchers.Main) {
                    // With a null callback the check still runs but its result is dropped.
                    callback?.onResult(result)
                }
            }
        }
    }

    private fun initInterfaceBroker() {
        InterfaceBrokerHandler.registerInterfaceBroker("$OBJECT_NAME.showInApp", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {
                // runBlocking holds the calling thread until the dialog call and the trace update
                // both finish, so the broker gets a finished result.
                return runBlocking {
                    val firebaseEvent = EventSender.getFirebaseTrace(CLASS_NAME_KEY, "showInApp")
                    val result = CinemaRewardManager.showCinemaDialog(activity)
                    withContext(Dispatchers.Main) {
                        firebaseEvent.setTraceResult(result)
                    }
                    result
                }
            }

        })

        InterfaceBrokerHandler.registerInterfaceBroker("$OBJECT_NAME.hasPendingReward", object : InterfaceBrokerHandler.InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceBrokerHandler.InterfaceRequest): KGTResult<*> {
                val result = CinemaRewardManager.hasPendingReward()
                // On success the content is wrapped in a map under the key "result"; otherwise the
                // result goes to KGTResult.getResult.
                return if (result.isSuccess) {
                    val map = mapOf("result" to result.content)
                    KGTResult.getSuccessResult(map)
                } else {
                    KGTResult.getResult<Void>(result)
                }
            }
        })
    }

    /**
     * 시네마 영화 목록이 있는 화면을 노출 한다.
     * 동영상 피드 화면을 실행합니다.
     *
     * @param callback [KGTResultCallback]
     */
    @JvmStatic
    fun showInApp(activity: Activity, callback: KGTResultCallback<String>?) {
        KGTLogger.i(OBJECT_NAME, "showInApp")
        CoroutineScope(Dispatchers.IO).launch {
            val firebaseEvent = EventSender.getFirebaseTrace(CLASS_NAME_KEY, "showInApp")
            val result = CinemaRewardManager.showCinemaDialog(activity)
            withContext(Dispatchers.Main) {
                // The callback receives the result before the trace records it.
                callback?.onResult(result)
                firebaseEvent.setTraceResult(result)
            }
        }
    }

    /**
     * Until this runs, the broker has no entries for the two VideoFeed names.
     */
    fun initialize() {
        initInterfaceBroker()
    }
}
