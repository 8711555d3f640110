/*
 * Runs in-app purchases with the Play Billing client. Each public call creates and connects a
 * fresh Store. MutexLock turns the Store's asynchronous billing callbacks into blocking calls,
 * while billing UI is posted to the activity's UI thread. A purchase passes through the platform
 * server's order, the billing flow, server verification and consumption. Unfinished purchases take
 * the same verify-and-consume step. Store errors map to 9001 when the user cancels and to 4002
 * otherwise.
 */
package market

import android.app.Activity
import android.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.teltarix.KGTResult
import com.teltarix.R
import concurrent.MutexLock
import core.CoreManager
import openapi.OpenApi
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import purchase.PurchaseInfo

/**
 * Payments through the store's billing client, with the platform server's order and its
 * verification of each purchase. Each call blocks its thread until the store has answered.
 */
object KGTMarketUtils {

    /** A connection to the store; the purchase screen's answer arrives at `updates`. */
    private class Store(activity: Activity) {
        /**
         * Holds the purchases-updated listener's answer, which buyItem waits for after the billing
         * flow launches.
         */
        val updates = MutexLock.createLock<Pair<BillingResult, List<Purchase>?>>()
        val client: BillingClient = BillingClient.newBuilder(activity)
            .setListener { result, purchases ->
                updates.content = result to purchases
                updates.unlock()
            }
            .enablePendingPurchases()
            .build()

        /**
         * Turns a callback API into a blocking call. block starts the request, and its callback
         * must set the content and unlock; otherwise the caller waits. The !! relies on that
         * order.
         */
        fun <T> call(block: (MutexLock<T>) -> Unit): T {
            val lock = MutexLock.createLock<T>()
            block(lock)
            lock.lock()
            return lock.content!!
        }

        /**
         * onBillingSetupFinished gives the connection's result; a later disconnect is not reported
         * to anyone.
         */
        fun connect(): BillingResult = call { lock ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    lock.content = result
                    lock.unlock()
                }

                override fun onBillingServiceDisconnected() {}
            })
        }

        /**
         * Every id is queried as a one-time in-app product. The details list may be empty when no
         * id is known.
         */
        fun products(ids: List<String>): Pair<BillingResult, List<ProductDetails>> = call { lock ->
            val products = ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.INAPP).build() }
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { result, details ->
                lock.content = result to details
                lock.unlock()
            }
        }

        /**
         * The query's BillingResult is not read, so a failed query looks the same as owning
         * nothing.
         */
        fun owned(): List<Purchase> = call { lock ->
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { _, purchases ->
                lock.content = purchases
                lock.unlock()
            }
        }

        /**
         * Consuming by purchase token lets the same product be bought again.
         */
        fun consume(purchase: Purchase): BillingResult = call { lock ->
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, _ ->
                lock.content = result
                lock.unlock()
            }
        }
    }

    /**
     * USER_CANCELED maps to 9001. Any other code maps to 4002 with the code and the debug message,
     * for example "store error 2: ...".
     */
    private fun <T> failure(result: BillingResult): KGTResult<T> = if (result.responseCode == BillingResponseCode.USER_CANCELED) {
        KGTResult.getResult(9001, "the user cancelled the purchase.")
    } else {
        KGTResult.getResult(4002, "store error ${result.responseCode}: ${result.debugMessage}")
    }

    /**
     * The Store is null unless the connection answered OK. The BillingResult is returned either
     * way so that failure can report it.
     */
    private fun connected(activity: Activity): Pair<Store?, BillingResult> {
        val store = Store(activity)
        val result = store.connect()
        return (if (result.responseCode == BillingResponseCode.OK) store else null) to result
    }

    @JvmStatic
    fun query(activity: Activity, productIds: List<String?>): KGTResult<List<ProductDetails>> {
        val (store, connection) = connected(activity)
        store ?: return failure(connection)
        // Null ids are dropped before the query.
        val (result, details) = store.products(productIds.filterNotNull())
        return if (result.responseCode == BillingResponseCode.OK) KGTResult.getSuccessResult(details) else failure(result)
    }

    /** The server's order, the store's purchase, the server's verification, then the purchase is consumed. */
    @JvmStatic
    fun buyItem(activity: Activity, purchaseInfo: PurchaseInfo): KGTResult<Void?> {
        // The check comes before connecting, so an unauthorized player never opens the store.
        if (CoreManager.getInstance().isNotAuthorized) return KGTResult.getResult(3002, "Not Authorized.")
        val (store, connection) = connected(activity)
        store ?: return failure(connection)
        val (found, details) = store.products(listOf(purchaseInfo.productId))
        // With no details, the answer is 4000 for an unknown product when the query succeeded, and
        // otherwise the store's failure.
        val product = details.firstOrNull() ?: return if (found.responseCode == BillingResponseCode.OK) {
            KGTResult.getResult(4000, "unknown product ${purchaseInfo.productId}")
        } else failure(found)

        // The server order is made before the billing flow so that its orderId can travel with the
        // purchase.
        val order = OpenApi.requestOpenApi("v5/payment/order", mapOf("productId" to purchaseInfo.productId, "marketType" to purchaseInfo.marketType,
            "receiverKey" to purchaseInfo.receiverKey, "developerPayload" to purchaseInfo.developerPayload))
        if (order.isNotSuccess) return KGTResult.getResult(order)
        val orderId = (JSONValue.parse(order.content) as JSONObject)["orderId"] as String

        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()))
            .setObfuscatedAccountId(CoreManager.getInstance().player!!.playerId)
            .setObfuscatedProfileId(orderId)
            .build()
        val launched = MutexLock.createLock<BillingResult>()
        // launchBillingFlow runs on the UI thread, and this thread waits for its immediate result.
        activity.runOnUiThread {
            launched.content = store.client.launchBillingFlow(activity, params)
            launched.unlock()
        }
        launched.lock()
        // A launch failure ends here. Otherwise the purchase screen's answer arrives through the
        // client listener into updates.
        if (launched.content!!.responseCode != BillingResponseCode.OK) return failure(launched.content!!)
        store.updates.lock()
        val (result, purchases) = store.updates.content!!
        if (result.responseCode != BillingResponseCode.OK) return failure(result)
        // map runs complete for every purchase before firstOrNull looks. So one failure does not
        // stop the rest, and the first failure is the answer.
        return purchases.orEmpty().map { complete(store, it) }.firstOrNull { it.isNotSuccess } ?: KGTResult.getSuccessResult()
    }

    /** Purchases that were paid and never consumed are verified by the server, then consumed. */
    @JvmStatic
    fun queryUnCompletedItems(activity: Activity, purchaseInfo: PurchaseInfo): KGTResult<Void?> {
        if (CoreManager.getInstance().isNotAuthorized) return KGTResult.getResult(3002, "Not Authorized.")
        val (store, connection) = connected(activity)
        store ?: return failure(connection)
        return store.owned().map { complete(store, it) }.firstOrNull { it.isNotSuccess } ?: KGTResult.getSuccessResult()
    }

    private fun complete(store: Store, purchase: Purchase): KGTResult<Void?> {
        // Only a purchase the server verifies is consumed. A failed verification leaves the
        // purchase owned, so a later queryUnCompletedItems tries it again.
        val verified = OpenApi.requestOpenApi("v5/payment/verify", mapOf("orderId" to purchase.accountIdentifiers.obfuscatedProfileId,
            "productId" to purchase.products.first(), "purchaseToken" to purchase.purchaseToken, "storeOrderId" to purchase.orderId))
        if (verified.isNotSuccess) return KGTResult.getResult(verified)
        val consumed = store.consume(purchase)
        return if (consumed.responseCode == BillingResponseCode.OK) KGTResult.getSuccessResult() else failure(consumed)
    }

    /** The products that the server lists as refunded, shown to the user until the window is closed. */
    @JvmStatic
    fun showRefundItems(activity: Activity, developerPayload: Map<String, Any?>): KGTResult<Void> {
        if (CoreManager.getInstance().isNotAuthorized) return KGTResult.getResult(3002, "Not Authorized.")
        val refunds = OpenApi.requestOpenApi("v5/payment/refunds", mapOf("developerPayload" to developerPayload))
        if (refunds.isNotSuccess) return KGTResult.getResult(refunds)
        // The server lists refunds as objects with a productId. For example,
        // [{"productId":"gem_100"}] shows the single line gem_100.
        val products = ((JSONValue.parse(refunds.content) as JSONObject)["products"] as JSONArray).map { (it as JSONObject)["productId"] as String }
        // With no refunds there is no dialog, and success is answered at once.
        if (products.isEmpty()) return KGTResult.getSuccessResult()
        val closed = MutexLock.createLock<Unit>()
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(R.string.teltarix_refund_title)
                .setItems(products.toTypedArray(), null)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener { closed.unlock() }
                .show()
        }
        // Waits until the dialog is dismissed by OK, back or an outside touch.
        closed.lock()
        return KGTResult.getSuccessResult()
    }

    /** Consumes every owned purchase on the device, without the server. */
    @JvmStatic
    fun consumeAllClient(activity: Activity) {
        // A failed connection does nothing and reports nothing; the consumption results are not
        // read either.
        val (store, _) = connected(activity)
        store?.owned()?.forEach { store.consume(it) }
    }
}
