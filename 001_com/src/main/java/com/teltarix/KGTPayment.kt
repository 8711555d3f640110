/*
 * Exposes payment operations (product lookup, purchase, pending-purchase query and the refund
 * screen) in two forms: static calls that report through a callback, and named handlers registered
 * with InterfaceBrokerHandler that turn those calls into blocking ones. Each static call checks
 * its inputs and reports early errors through the callback at once. It then runs the market work
 * from KGTMarketUtils in an IO coroutine and delivers the result on the main dispatcher. The
 * shared isPurchaseRunning flag keeps products, startPayment and requestIncompleteTransaction from
 * overlapping, and the handlers are registered only when initialize runs.
 */
package com.teltarix

import android.app.Activity

import com.android.billingclient.api.ProductDetails
import com.teltarix.KGTResult.Companion.getResult
import com.teltarix.KGTResult.Companion.getSuccessResult
import com.teltarix.broker.InterfaceBrokerHandler
import com.teltarix.broker.InterfaceBrokerHandler.InterfaceBroker
import com.teltarix.broker.InterfaceBrokerHandler.InterfaceRequest

import core.CoreManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import market.KGTMarketUtils

import purchase.PurchaseInfo

import concurrent.MutexLock

import util.ParameterConverter

/**
 * KGTPayment 클래스는 결제 관련 처리를 담당하는 클래스입니다.
 */
object KGTPayment {
    /**
     * Used only as the log tag in showRefundProducts.
     */
    private const val CLASS_NAME_KEY = "KGTPayment"
    /**
     * Prefix for the broker names, so the handlers register as "Payment.products",
     * "Payment.startPayment" and so on.
     */
    private const val OBJECT_NAME = "Payment"

    /**
     * Busy flag shared by products, startPayment and requestIncompleteTransaction. Each sets it
     * after its checks pass and clears it on the main dispatcher just before calling back.
     * showRefundProducts reads it but never sets it. Marked volatile so a clear made on the main
     * thread is seen by callers on other threads.
     */
    @Volatile
    @JvmStatic
    private var isPurchaseRunning = false

    /**
     * Registers five handlers. Four of them wrap a callback-based call and return its KGTResult
     * directly; the fifth reads no parameters.
     */
    private fun initInterfaceBroker() {
        InterfaceBrokerHandler.apply {
            registerInterfaceBroker("$OBJECT_NAME.products", object : InterfaceBroker {
                override fun request(
                    activity: Activity,
                    request: InterfaceRequest
                ): KGTResult<*> {
                    // A missing or empty productIds list is not checked here; products() rejects
                    // it with a 4000 result.
                    val productIdsList =
                        ParameterConverter.toStringList(request.getParameter("productIds"))

                    // A new lock is created for each request, so concurrent broker calls never
                    // share a content slot.
                    val lock = MutexLock.createLock<KGTResult<*>>()

                    // The callback runs either synchronously for early errors or later on the main
                    // dispatcher. In both cases it stores the result before unlocking.
                    products(activity, productIdsList) { result ->
                        lock.content = result
                        lock.unlock()
                    }
                    // Blocks the calling thread until the callback has unlocked, which is why
                    // content can be read with !! below.
                    lock.lock()

                    val result = lock.content!!
                    // A failure is re-typed with getResult<Void> so that no content is carried. On
                    // success the product map is nested under "result", giving for example
                    // {"result": {"gem100": product}}.
                    return if (result.isNotSuccess) {
                        getResult<Void>(result)
                    } else {
                        getSuccessResult(
                            mapOf(
                                "result" to result.content
                            )
                        )
                    }
                }
            })

            registerInterfaceBroker("$OBJECT_NAME.startPayment", object : InterfaceBroker {
                override fun request(
                    activity: Activity,
                    request: InterfaceRequest
                ): KGTResult<*> {
                    // The cast to String? turns a missing parameter into null, which startPayment
                    // rejects with 4000, as it does an empty id.
                    val productId =
                        request.getParameter("productId") as String?
                    val developerPayload =
                        ParameterConverter.toObjectMap(request.getParameter("developerPayload"))

                    val lock = MutexLock.createLock<KGTResult<*>>()

                    startPayment(activity, productId, developerPayload) { result ->
                        lock.content = result
                        lock.unlock()
                    }
                    lock.lock()

                    // Same blocking pattern as Payment.products, but a successful result is
                    // returned as it is, without wrapping.
                    val result = lock.content!!

                    return if (result.isNotSuccess) {
                        getResult<Void>(result)
                    } else {
                        result
                    }
                }
            })

            registerInterfaceBroker(
                "$OBJECT_NAME.requestIncompleteTransaction",
                object : InterfaceBroker {
                    override fun request(
                        activity: Activity,
                        request: InterfaceRequest
                    ): KGTResult<*> {
                        // requestIncompleteTransaction takes no product id, only the optional
                        // payload.
                        val developerPayload =
                            ParameterConverter.toObjectMap(request.getParameter("developerPayload"))

                        val lock = MutexLock.createLock<KGTResult<*>>()

                        requestIncompleteTransaction(
                            activity,
                            developerPayload
                        ) { result ->
                            lock.content = result
                            lock.unlock()
                        }

                        lock.lock()

                        val result = lock.content!!

                        return if (result.isNotSuccess) {
                            getResult<Void>(result)
                        } else {
                            result
                        }
                    }
                })

            registerInterfaceBroker(
                "$OBJECT_NAME.showRefundProducts",
                object : InterfaceBroker {
                    override fun request(
                        activity: Activity,
                        request: InterfaceRequest
                    ): KGTResult<*> {
                        // Same blocking pattern. showRefundProducts still refuses with 4003 while
                        // another operation holds the busy flag.
                        val developerPayload =
                            ParameterConverter.toObjectMap(request.getParameter("developerPayload"))

                        val lock = MutexLock.createLock<KGTResult<*>>()

                        showRefundProducts(
                            activity,
                            developerPayload
                        ) { result ->
                            lock.content = result
                            lock.unlock()
                        }

                        lock.lock()

                        val result = lock.content!!

                        return if (result.isNotSuccess) {
                            getResult<Void>(result)
                        } else {
                            result
                        }
                    }
                })

            // Ignores every request parameter and returns success after consumeAllClient, whatever
            // that call produced.
            registerInterfaceBroker("Internal.consumeOnClient", object : InterfaceBroker {
                override fun request(
                    activity: Activity,
                    request: InterfaceRequest
                ): KGTResult<Void> {
                    KGTMarketUtils.consumeAllClient(activity)

                    return getSuccessResult()
                }
            })
        }
    }

    /**
     * 인터페이스 브로커를 초기화합니다.
     */
    @JvmStatic
    fun initialize() {
        initInterfaceBroker()
    }

    /**
     * 상품 정보를 조회합니다.
     *
     * @param activity        [Activity] 객체
     * @param productIds      조회할 상품 ID 리스트
     * @param resultCallback 상품 정보 조회 요청에 대한 결과를 받기 위한 콜백
     */
    @JvmStatic
    fun products(
        activity: Activity?,
        productIds: List<String?>?,
        resultCallback: KGTResultCallback<Map<String, KGTMarketProduct?>>?
    ) {
        // another payment request is still running
        if (isPurchaseRunning) {
            // The busy check comes before the other checks, so a busy call gets 4003 even when
            // activity is null.
            resultCallback?.onResult(getResult(4003))
            return
        }
        if (activity == null) {
            resultCallback?.onResult(getResult(4000,
                "Activity is Null."))
            return
        }
        if (productIds.isNullOrEmpty()) {
            resultCallback?.onResult(getResult(4000,
                "ProductId is required."))
            return
        }

        // Set only after every check has passed, so the early returns never leave the flag set.
        isPurchaseRunning = true

        CoroutineScope(Dispatchers.IO).launch {
            // On success, the content of query is treated as a list of ProductDetails.
            var result: KGTResult<out Any> = KGTMarketUtils.query(activity, productIds)

            if (result.isSuccess) {
                @Suppress("UNCHECKED_CAST")
                val productDetailsList = result.content!! as List<ProductDetails>
                // associate keys each product by its productId. Details for "gem100" and "gem500"
                // give a two-entry map, and a repeated id keeps its last entry.
                result = getSuccessResult(productDetailsList.associate { p -> p.productId to KGTMarketProduct(p) })
            }

            withContext(Dispatchers.Main) {
                // Cleared before the callback, so the callback itself can start another payment
                // right away.
                isPurchaseRunning = false
                // getResult(result) rewraps either the failure from query or the success map built
                // above.
                resultCallback?.onResult(getResult(result))
            }
        }
    }

    /**
     * 결제를 진행합니다.
     *
     * @param activity        [Activity] 객체
     * @param productId       상품 ID
     * @param developerPayload 개발자 페이로드
     * @param resultCallback 결제 요청에 대한 결과를 받기 위한 콜백
     */
    @JvmStatic
    fun startPayment(
        activity: Activity?,
        productId: String?,
        developerPayload: Map<String, Any?>?,
        resultCallback: KGTResultCallback<Void?>?
    ) {
        // another payment request is still running
        if (isPurchaseRunning) {
            resultCallback?.onResult(getResult(4003))
            return
        }
        if (activity == null) {
            resultCallback?.onResult(getResult(4000, "Activity is Null."))
            return
        }
        if (productId.isNullOrEmpty()) {
            resultCallback?.onResult(getResult(4000, "ProductId is required."))
            return
        }

        // From here until the coroutine returns to the main dispatcher, other flag-checking calls
        // are refused with 4003.
        isPurchaseRunning = true

        CoroutineScope(Dispatchers.IO).launch {
            // receiverKey comes from the payload. The market falls back to "googlePlay" when the
            // configuration has none, and a null payload becomes an empty map.
            val purchaseInfo = PurchaseInfo(
                needsAuthentication = false,
                productId = productId,
                receiverKey = developerPayload?.get("receiverKey") as String?,
                marketType = CoreManager.getInstance().configuration.market ?: "googlePlay",
                developerPayload = developerPayload ?: emptyMap()
            )
            val result =
                KGTMarketUtils.buyItem(
                    activity,
                    purchaseInfo
                )
            withContext(Dispatchers.Main) {
                isPurchaseRunning = false
                // The outcome of buyItem is rewrapped with getResult before delivery, whether it
                // succeeded or failed.
                resultCallback?.onResult(getResult(result))
            }
        }
    }

    /**
     * 소비하지 않은 아이템을 요청합니다.
     *
     * @param activity        [Activity] 객체
     * @param developerPayload 개발자 페이로드
     * @param resultCallback 소비하지 않은 아이템 요청에 대한 결과를 받기 위한 콜백
     */
    @JvmStatic
    fun requestIncompleteTransaction(
        activity: Activity?,
        developerPayload: Map<String, Any?>?,
        resultCallback: KGTResultCallback<Void?>?
    ) {
        // another payment request is still running
        if (isPurchaseRunning) {
            resultCallback?.onResult(getResult(4003))
            return
        }
        if (activity == null) {
            resultCallback?.onResult(getResult(4000, "Activity is Null."))
            return
        }

        isPurchaseRunning = true

        CoroutineScope(Dispatchers.IO).launch {
            // Built like the purchase request in startPayment, but with no receiverKey and no real
            // product id.
            val purchaseInfo = PurchaseInfo(
                needsAuthentication = false,
                productId = "",
                marketType = CoreManager.getInstance().configuration.market ?: "googlePlay",
                developerPayload = developerPayload ?: emptyMap()
            )
            val result = KGTMarketUtils.queryUnCompletedItems(activity, purchaseInfo)
            withContext(Dispatchers.Main) {
                isPurchaseRunning = false
                // The result of queryUnCompletedItems is passed through unchanged; products and
                // startPayment rewrap theirs with getResult.
                resultCallback?.onResult(result)
            }
        }
    }

    /**
     * 환불 상품 화면 출력을 요청합니다.
     *
     * @param activity         [Activity] 객체
     * @param developerPayload   개발자 페이로드
     * @param resultCallback 해당 결과를 받기 위한 콜백
     */
    @JvmStatic
    fun showRefundProducts(
        activity: Activity?,
        developerPayload: Map<String, Any?>?,
        resultCallback: KGTResultCallback<Void>?
    ) {
        // Logs every call, including the ones rejected just below.
        KGTLogger.i(CLASS_NAME_KEY, "[showRefundProducts]")

        // another payment request is still running
        if (isPurchaseRunning) {
            resultCallback?.onResult(getResult(4003))
            return
        }
        if (activity == null) {
            resultCallback?.onResult(getResult(4000, "Activity is Null."))
            return
        }

        // This call never sets the flag, so there is nothing to clear before the callback. A
        // purchase can therefore start while the refund screen request is still running.
        CoroutineScope(Dispatchers.IO).launch {
            val result =
                KGTMarketUtils.showRefundItems(
                    activity,
                    developerPayload ?: emptyMap()
                )
            withContext(Dispatchers.Main) {
                // The result from showRefundItems reaches the callback unchanged, on the main
                // dispatcher.
                resultCallback?.onResult(result)
            }
        }
    }
}
