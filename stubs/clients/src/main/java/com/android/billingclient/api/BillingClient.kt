// Stand-in for the Play Billing client (com.android.billingclient:billing): the Play Store is not
// on these machines, so PlayStore below is the store: its catalogue and the user's purchases are
// what a test or the example puts there, and a purchase answers unpaid (user cancelled) unless a
// test's own call pays the next one.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String = "")

object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
    const val ITEM_UNAVAILABLE = 4
    const val DEVELOPER_ERROR = 5
    const val ITEM_NOT_OWNED = 8
}

class Purchase internal constructor(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val orderId: String get() = json.getString("orderId")
    val purchaseToken: String get() = json.getString("purchaseToken")
    val products: List<String> get() = listOf(json.getString("productId"))
    val accountIdentifiers: AccountIdentifiers get() = AccountIdentifiers(json.optString("obfuscatedAccountId"), json.optString("obfuscatedProfileId"))
}

class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, productDetails: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}

class QueryProductDetailsParams private constructor(val products: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = BillingClient.ProductType.INAPP
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = emptyList<Product>()
        fun setProductList(products: List<Product>) = apply { list = products }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var type = BillingClient.ProductType.INAPP
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetails: ProductDetails?, val accountId: String?, val profileId: String?) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private var details: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun build() = ProductDetailsParams(details!!)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var params = emptyList<ProductDetailsParams>()
        private var accountId: String? = null
        private var profileId: String? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { params = list }
        fun setObfuscatedAccountId(id: String) = apply { accountId = id }
        fun setObfuscatedProfileId(id: String) = apply { profileId = id }
        fun build() = BillingFlowParams(params.firstOrNull()?.productDetails, accountId, profileId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    /**
     * Reports setup finished with OK at once, inside this call; the real client binds to the Play
     * Store, answers later and can also report a disconnect.
     */
    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))

    fun endConnection() {}

    /**
     * Answers inside the call and matches the catalogue by product id only, ignoring the requested
     * product type; the real query answers asynchronously.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.products.map { it.productId }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), PlayStore.catalogue.filter { it.productId in ids })
    }

    /** The store's purchase screen: the user pays only when a test paid the next purchase. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val details = params.productDetails ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "no product")
        if (PlayStore.catalogue.none { it.productId == details.productId }) return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE)
        // The listener is called before this method returns, unlike the real flow, where the
        // result arrives after the user leaves the purchase screen.
        if (!PlayStore.paysNext) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null)
            return BillingResult(BillingResponseCode.OK)
        }
        PlayStore.paysNext = false
        val purchase = PlayStore.own(details.productId, params.accountId, params.profileId)
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Ignores the requested product type and returns every owned purchase inside the call, where
     * the real client filters by type and answers asynchronously.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), PlayStore.owned.toList())

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val consumed = PlayStore.owned.removeIf { it.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(BillingResult(if (consumed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

/** The Play Store of this stand-in: its catalogue and the user's owned (unconsumed) purchases. */
object PlayStore {
    val catalogue = CopyOnWriteArrayList<ProductDetails>()
    val owned = CopyOnWriteArrayList<Purchase>()

    @Volatile
    internal var paysNext = false

    /** The user pays the next purchase (a test's own call). */
    @JvmStatic
    fun payNextPurchase() {
        paysNext = true
    }

    /** A purchase that the user owns (bought, not yet consumed). */
    @JvmStatic
    fun own(productId: String, accountId: String?, profileId: String?): Purchase {
        val json = JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("productId", productId)
            .put("purchaseToken", UUID.randomUUID().toString()).put("obfuscatedAccountId", accountId).put("obfuscatedProfileId", profileId)
        return Purchase(json.toString()).also { owned.add(it) }
    }

    @JvmStatic
    fun clear() {
        catalogue.clear()
        owned.clear()
        paysNext = false
    }
}
