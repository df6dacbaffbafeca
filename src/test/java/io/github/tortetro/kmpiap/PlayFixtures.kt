/*
 * Shared test fixtures: Play product JSON for one in-app product and one subscription, a builder
 * for Play purchases, a PaidPlay client that answers every launch with a purchase, and a factory
 * that builds InAppPurchaseAndroid over any client. Together with a ready-connected helper, an
 * activity builder and an assertion on ErrorCode, they let tests drive the purchase paths without
 * real Play.
 */
package io.github.tortetro.kmpiap

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStandInBillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Play's product-details JSON: one in-app product with two one-time offers, one subscription with two offers. */
val catalogue = listOf(
    """{"productId":"premium","type":"inapp","title":"Premium","name":"Premium","description":"All features",
       "oneTimePurchaseOfferDetailsList":[
         {"offerIdToken":"premium-base","priceAmountMicros":4990000,"priceCurrencyCode":"USD","formattedPrice":"$4.99"},
         {"offerIdToken":"premium-sale","priceAmountMicros":2990000,"priceCurrencyCode":"USD","formattedPrice":"$2.99"}]}""",
    """{"productId":"monthly","type":"subs","title":"Monthly","name":"Monthly","description":"Monthly plan",
       "subscriptionOfferDetails":[
         {"basePlanId":"monthly","offerIdToken":"monthly-base","offerTags":[],"pricingPhases":[
           {"priceAmountMicros":990000,"priceCurrencyCode":"USD","formattedPrice":"$0.99","billingPeriod":"P1M","recurrenceMode":1}]},
         {"basePlanId":"monthly","offerId":"trial","offerIdToken":"monthly-trial","offerTags":[],"pricingPhases":[
           {"priceAmountMicros":0,"priceCurrencyCode":"USD","formattedPrice":"Free","billingPeriod":"P1W","recurrenceMode":3}]}]}""",
)

/**
 * The order ID and token include the SKU and time, so purchases made at different times differ;
 * the time defaults to now.
 */
fun playPurchase(sku: String, time: Long = System.currentTimeMillis(), suspended: Boolean = false) = Purchase(
    """{"orderId":"GPA.$sku.$time","packageName":"app","productIds":["$sku"],"purchaseTime":$time,"purchaseState":0,
       "purchaseToken":"token-$sku-$time","autoRenewing":$suspended,"acknowledged":false,"suspended":$suspended}""",
    "signature",
)

/** Test-only: a Play that answers every launch paid, with a purchase of [sku]. */
class PaidPlay(listener: PurchasesUpdatedListener, private val sku: String, private val suspended: Boolean = false) :
    PlayStandInBillingClient(listener, catalogue) {
    // Play's answer arrives inside launchBillingFlow, before it returns, so the purchases listener
    // hands it to the waiting request only if that request's metadata was set before this call.
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(playPurchase(sku, suspended = suspended)))
        return result(BillingResponseCode.OK)
    }
}

/**
 * The Context is ignored; each client comes from play with the class's own listener, and the
 * fallback delay defaults to the same 30000 ms as production.
 */
fun inAppPurchase(fallbackMillis: Long = 30_000L, play: (PurchasesUpdatedListener) -> BillingClient = { PlayStandInBillingClient(it, catalogue) }) =
    InAppPurchaseAndroid(RuntimeEnvironment.getApplication(), { _, listener -> play(listener) }, fallbackMillis)

/**
 * Blocks until connected and both catalogue products are cached, then returns the same instance
 * for chaining.
 */
fun connectedWithProducts(iap: InAppPurchaseAndroid) = iap.also {
    runBlocking {
        it.initConnection()
        it.fetchProducts(listOf("premium", "monthly"))
    }
}

/**
 * Robolectric creates, starts and resumes a plain Activity to launch flows from.
 */
fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/**
 * Returns the exception for further checks; a different code fails the assert, and other exception
 * types propagate unchanged.
 */
suspend fun assertFailsWith(code: io.github.tortetro.kmpiap.openiap.ErrorCode, block: suspend () -> Unit): PurchaseException {
    try {
        block()
    } catch (e: PurchaseException) {
        assertEquals(code, e.error.code)
        return e
    }
    // Reached only when the block finished without throwing.
    throw AssertionError("expected PurchaseException $code")
}
