/*
 * Offers two queries on a Kakao invitation event, the receiver and joiner counts and the joiner
 * list, in two ways. initialize registers synchronous broker handlers under
 * "KakaoInvitation.receiversCount" and "KakaoInvitation.joiners" that return the answer nested in
 * a map. The static methods instead run the service call on an IO coroutine and hand the result to
 * the callback on the main thread. Both paths report each raw service result through EventSender
 * under the same class key and query name.
 */
package com.teltarix

import android.app.Activity
import com.teltarix.broker.InterfaceBrokerHandler
import com.teltarix.broker.InterfaceBrokerHandler.InterfaceBroker
import com.teltarix.broker.InterfaceBrokerHandler.InterfaceRequest
import event.EventSender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import service.KGTKakaoService

/**
 * KakaoInvitation
 */
object KGTKakaoInvitation : ConfigStore() {

    private const val serialVersionUID = 4679516182408282459L

    private const val CLASS_NAME_KEY = "KGTKakaoInvitation"

    private const val OBJECT_NAME = "KakaoInvitation"

    fun initialize() {
        initInterfaceBroker()
    }

    private fun initInterfaceBroker() {
        InterfaceBrokerHandler.registerInterfaceBroker("$OBJECT_NAME.receiversCount", object : InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceRequest): KGTResult<*> {
                // The request must carry a numeric "eventId"; if it is missing, !! throws, and a
                // fractional number is truncated, so 7.9 becomes 7.
                var eventId = (request.getParameter("eventId") as Number?)!!.toInt()

                var result = KGTKakaoService.receiversCount(eventId)

                // The event is sent before the branch, so listeners get failures as well as
                // successes.
                EventSender.sendEvent(CLASS_NAME_KEY, "receiversCount", result)

                if (result.isNotSuccess) {
                    // A failure is passed on as a result with no content.
                    return KGTResult.getResult<Void>(result)

                } else {
                    var content = result.content!!

                    // For 12 receivers of whom 5 joined, this returns {"result":
                    // {"totalReceiversCount": 12, "joinersCount": 5}}.
                    return KGTResult.getSuccessResult(mapOf(
                        "result" to mapOf(
                            "totalReceiversCount" to content.totalReceiversCount,
                            "joinersCount" to content.joinersCount
                        )))
                }
            }
        })

        InterfaceBrokerHandler.registerInterfaceBroker("$OBJECT_NAME.joiners", object : InterfaceBroker {
            override fun request(activity: Activity, request: InterfaceRequest): KGTResult<*> {
                var eventId = (request.getParameter("eventId") as Number?)!!.toInt()

                var result = KGTKakaoService.joiners(eventId)

                EventSender.sendEvent(CLASS_NAME_KEY, "joiners", result)

                if (result.isNotSuccess) {
                    return KGTResult.getResult<Void>(result)

                } else {
                    var content = result.content!!

                    // The joiner list is passed on unchanged, nested under "result".
                    return KGTResult.getSuccessResult(mapOf(
                        "result" to content))
                }
            }
        })
    }

    @JvmStatic
    fun receiversCount(eventId: Int, callback: KGTResultCallback<KGTInvitationReceviersCountResponse>?) {
        // Each call makes a new scope that is not tied to any lifecycle, so the work goes on even
        // if the caller goes away.
        CoroutineScope(Dispatchers.IO).launch {
            val result = KGTKakaoService.receiversCount(eventId)
            withContext(Dispatchers.Main) {
                // The callback is optional; the event is sent after it, also on the main thread,
                // even when no callback is given.
                callback?.onResult(result)
                EventSender.sendEvent(CLASS_NAME_KEY, "receiversCount", result)
            }
        }
    }

    @JvmStatic
    fun joiners(eventId: Int, callback: KGTResultCallback<MutableList<KGTPlayer>>?) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = KGTKakaoService.joiners(eventId)
            withContext(Dispatchers.Main) {
                callback?.onResult(result)
                EventSender.sendEvent(CLASS_NAME_KEY, "joiners", result)
            }
        }
    }

    class KGTInvitationReceviersCountResponse(
        val totalReceiversCount: Int,
        val joinersCount: Int
    ) {

        companion object {

            private fun getEmptyResponse() : KGTInvitationReceviersCountResponse {
                return KGTInvitationReceviersCountResponse(0, 0)
            }
        }
    }
}
