package market

import android.app.Activity
import com.android.billingclient.api.ProductDetails
import com.teltarix.KGTResult
import purchase.PurchaseInfo

object KGTMarketUtils {
    fun query(activity: Activity, productIds: List<String?>): KGTResult<List<ProductDetails>> = TODO("issue 7")

    fun buyItem(activity: Activity, purchaseInfo: PurchaseInfo): KGTResult<Void?> = TODO("issue 7")

    fun queryUnCompletedItems(activity: Activity, purchaseInfo: PurchaseInfo): KGTResult<Void?> = TODO("issue 7")

    fun showRefundItems(activity: Activity, developerPayload: Map<String, Any?>): KGTResult<Void> = TODO("issue 7")

    fun consumeAllClient(activity: Activity) {
        TODO("issue 7")
    }
}
