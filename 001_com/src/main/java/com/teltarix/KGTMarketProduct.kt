/*
 * Copies a Play Billing product's id, title and description into its map when built, and reads
 * them back through String getters.
 */
package com.teltarix

import com.android.billingclient.api.ProductDetails

/**
 * A product of the store, as the store describes it.
 */
class KGTMarketProduct(details: ProductDetails) : ConfigStore() {

    init {
        put("productId", details.productId)
        put("title", details.title)
        put("description", details.description)
        // The price keys are set only for products with one-time purchase offer details; for other
        // products, price reads null.
        details.oneTimePurchaseOfferDetails?.let {
            put("price", it.formattedPrice)
            put("priceAmountMicros", it.priceAmountMicros)
            put("currencyCode", it.priceCurrencyCode)
        }
    }

    val productId: String?
        get() = get("productId") as String?

    val title: String?
        get() = get("title") as String?

    val price: String?
        get() = get("price") as String?

    companion object {
        private const val serialVersionUID = 1L
    }
}
