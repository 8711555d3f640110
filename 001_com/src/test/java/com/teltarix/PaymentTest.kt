/*
 * Checks the payment calls against the billing library's PlayStore object and the order records on
 * the platform server. Before each test, gem10 (with a price) and gem50 (with no one-time offer)
 * go into the catalogue, a Google account is added, and the player logs in. clear empties the
 * store and the device accounts afterwards, since both are shared and would carry into the next
 * test. A purchase is either paid through payNextPurchase or placed as already owned, and the
 * tests check that each verified purchase is consumed from PlayStore.owned.
 */
package com.teltarix

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.credentials.CredentialManager
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.teltarix.KGTIdpProfile.KGTIdpCode
import openapi.OpenApi
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PaymentTest : SdkTest() {
    @Before
    fun storeAndLogin() {
        PlayStore.catalogue.add(ProductDetails("gem10", "inapp", "10 gems", "A bag", ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990_000, "USD")))
        // gem50 has no one-time purchase offer, so it has no price.
        PlayStore.catalogue.add(ProductDetails("gem50", "inapp", "50 gems", "A chest", null))
        CredentialManager.addDeviceAccount("g-3", "three@example.com")
        startApp()
        await<Void> { KGTPlayer.login(activity, KGTIdpCode.Google, it) }
    }

    @After
    fun clear() {
        PlayStore.clear()
        CredentialManager.removeDeviceAccounts()
    }

    /**
     * The one player that the Google login created; the tests read its orders and seed its refunds
     * directly.
     */
    private val player get() = server.players.single()

    /**
     * Asks the server for a gem order through OpenApi and returns its orderId, so an owned
     * purchase can carry an order the server knows.
     */
    private fun serverOrder(productId: String): String =
        (JSONValue.parse(OpenApi.requestOpenApi("v5/payment/order", mapOf("productId" to productId)).content) as JSONObject)["orderId"] as String

    @Test
    fun productsByIdThroughTheCallAndTheBroker() {
        // gem10 is asked for twice, yet the map has one key per product.
        val products = await<Map<String, KGTMarketProduct?>> { KGTPayment.products(activity, listOf("gem10", "gem10", "gem50"), it) }.content!!
        assertEquals(setOf("gem10", "gem50"), products.keys)
        assertEquals("$0.99", products["gem10"]!!.price)
        val listed = (bridge("Payment.products", mapOf("productIds" to listOf("gem50")))["content"] as JSONObject)["result"] as JSONObject
        assertEquals("50 gems", (listed["gem50"] as JSONObject)["title"])
    }

    @Test
    fun paidPurchaseIsVerifiedAndConsumed() {
        PlayStore.payNextPurchase()
        // With the next purchase paid, startPayment gives 200, the server records gem10 as true,
        // and consuming leaves the store empty.
        assertEquals(200, await<Void?> { KGTPayment.startPayment(activity, "gem10", mapOf("receiverKey" to "r1"), it) }.code)
        assertEquals(listOf("gem10" to true), player.orders.values.toList())
        assertTrue(PlayStore.owned.isEmpty())
        // Without payNextPurchase, the bridged gem50 payment gives 9001.
        assertEquals(9001L, bridge("Payment.startPayment", mapOf("productId" to "gem50"))["code"]) // unpaid
    }

    @Test
    fun incompletePurchasesAreVerifiedAndAnUnorderedOneRefused() {
        // An owned gem50 carrying a server-made order is verified and then consumed by
        // requestIncompleteTransaction.
        PlayStore.own("gem50", player.id, serverOrder("gem50"))
        assertEquals(200, await<Void?> { KGTPayment.requestIncompleteTransaction(activity, null, it) }.code)
        assertTrue(PlayStore.owned.isEmpty())
        // An owned gem10 whose order the server never made gives 403; Internal.consumeOnClient
        // then clears it from the store.
        PlayStore.own("gem10", player.id, "order-never-made")
        assertEquals(403L, bridge("Payment.requestIncompleteTransaction")["code"])
        assertEquals(200L, bridge("Internal.consumeOnClient")["code"])
        assertTrue(PlayStore.owned.isEmpty())
    }

    @Test
    fun refundedProductsAreShown() {
        // A refund recorded on the server shows as the first item of the dialog, which is then
        // confirmed.
        player.refunds.add("gem10")
        val shown = mutableListOf<CharSequence>()
        val result = await<Void>({ dialog ->
            val list = (dialog as AlertDialog).listView
            shown.add(list.adapter.getItem(0) as CharSequence)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }) { KGTPayment.showRefundProducts(activity, null, it) }
        assertEquals(200, result.code)
        assertEquals(listOf("gem10"), shown.map { it.toString() })
    }

    @Test
    fun oneRequestAtATimeAndTheChecks() {
        var first: KGTResult<*>? = null
        // products is left running, so startPayment in the meantime gives 4003; the test waits for
        // products to end before the next checks.
        KGTPayment.products(activity, listOf("gem10")) { first = it }
        assertEquals(4003, await<Void?> { KGTPayment.startPayment(activity, "gem10", null, it) }.code)
        waitFor { first != null }
        // An empty product id, an empty id list and a null activity each give 4000.
        assertEquals(4000, await<Void?> { KGTPayment.startPayment(activity, "", null, it) }.code)
        assertEquals(4000, await<Map<String, KGTMarketProduct?>> { KGTPayment.products(activity, emptyList(), it) }.code)
        assertEquals(4000, await<Void?> { KGTPayment.requestIncompleteTransaction(null, null, it) }.code)
    }
}
