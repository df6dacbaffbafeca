/*
 * Drives requestPurchase against PlayStandInBillingClient subclasses: one records every
 * BillingFlowParams it launches, another accepts a launch and never answers. The tests check that
 * the default unpaid answer surfaces as ErrorCode.UserCancelled, that each request option reaches
 * the launch, and that refused requests launch nothing. They also check that a refusal frees the
 * single in-flight slot, that endConnection fails a pending request, and that the fallback
 * completes from queried purchases. Each test builds its own connected instance through
 * connectedWithProducts.
 */
package io.github.tortetro.kmpiap

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStandInBillingClient
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams
import io.github.tortetro.kmpiap.openiap.AndroidSubscriptionOfferInput
import io.github.tortetro.kmpiap.openiap.BillingProgramAndroid
import io.github.tortetro.kmpiap.openiap.DeveloperBillingLaunchModeAndroid
import io.github.tortetro.kmpiap.openiap.DeveloperBillingOptionParamsAndroid
import io.github.tortetro.kmpiap.openiap.ErrorCode
import io.github.tortetro.kmpiap.openiap.SubscriptionProductReplacementParamsAndroid
import io.github.tortetro.kmpiap.openiap.SubscriptionReplacementModeAndroid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestPurchaseTest {
    /**
     * JUnit creates a fresh instance for each test, so this list starts empty in every test; only
     * recordingPlay's client appends to it.
     */
    private val launches = mutableListOf<BillingFlowParams>()

    /** The stand-in, counting what is launched. */
    private fun recordingPlay() = inAppPurchase {
        // Calls super first, which sends USER_CANCELED to the listener and returns OK, and only
        // then records the params, so each launch is counted once whatever the outcome.
        object : PlayStandInBillingClient(it, catalogue) {
            override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult =
                super.launchBillingFlow(activity, params).also { launches += params }
        }
    }

    /** Test-only: a Play that accepts the launch but never answers, holding [held] purchases. */
    private fun silentPlay(fallbackMillis: Long = 30_000L, held: () -> List<com.android.billingclient.api.Purchase> = { emptyList() }) =
        inAppPurchase(fallbackMillis) {
            object : PlayStandInBillingClient(it, catalogue) {
                /**
                 * Returns OK without ever calling the PurchasesUpdatedListener, so the request can
                 * finish only through endConnection or the fallback.
                 */
                override fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = result(BillingResponseCode.OK)
                /**
                 * Calls held() on every query, so each query gets the lambda's current list.
                 */
                override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
                    listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), held())
            }
        }

    @Test
    fun standInAnswersUnpaid() = runBlocking {
        val iap = connectedWithProducts(recordingPlay())
        // The unpaid answer from the client's launchBillingFlow maps to UserCancelled, and exactly
        // one flow was launched.
        assertFailsWith(ErrorCode.UserCancelled) { iap.requestPurchase(activity(), listOf("premium"), "inapp") }
        assertEquals(1, launches.size)
    }

    @Test
    fun paidPurchaseIsReturned() = runBlocking {
        val iap = connectedWithProducts(inAppPurchase { PaidPlay(it, "premium") })
        val purchases = iap.requestPurchase(activity(), listOf("premium"), "inapp")
        assertEquals(listOf("premium"), purchases.single().productIds)
    }

    @Test
    fun eachOptionReachesTheLaunch() = runBlocking {
        val iap = connectedWithProducts(recordingPlay())
        val activity = activity()
        // Six requests, each with a different option set; all pass the checks, launch, and then
        // fail with UserCancelled from the unpaid answer.
        val requests: List<suspend () -> Unit> = listOf(
            { iap.requestPurchase(activity, listOf("premium"), "inapp", oneTimePurchaseOfferToken = "premium-sale") },
            { iap.requestPurchase(activity, listOf("monthly"), "subs") },
            {
                iap.requestPurchase(
                    activity, listOf("monthly"), "subs",
                    subscriptionOffers = listOf(AndroidSubscriptionOfferInput("monthly", "monthly-trial")),
                    replacementParams = SubscriptionProductReplacementParamsAndroid("weekly", SubscriptionReplacementModeAndroid.KeepExisting),
                )
            },
            { iap.requestPurchase(activity, listOf("monthly"), "subs", purchaseToken = "old-token", isOfferPersonalized = true) },
            { iap.requestPurchase(activity, listOf("monthly"), "subs", originalExternalTransactionId = "external-1") },
            {
                iap.requestPurchase(
                    activity, listOf("premium"), "inapp",
                    developerBillingOption = DeveloperBillingOptionParamsAndroid(
                        BillingProgramAndroid.BillingChoice, "external-token",
                        DeveloperBillingLaunchModeAndroid.CallerWillLaunchLink, "https://example.com/pay",
                    ),
                )
            },
        )
        requests.forEach { assertFailsWith(ErrorCode.UserCancelled) { it() } }
        // One launch per request shows that no option combination was refused before launch.
        assertEquals(requests.size, launches.size)
        // The last request carries the developer billing option; BillingChoice maps to the
        // library's BILLING_CHOICE constant and the link string comes back unchanged.
        val option = launches.last().developerBillingOptionParams!!
        assertEquals(BillingClient.BillingProgram.BILLING_CHOICE, option.billingProgram)
        assertEquals("https://example.com/pay", option.linkUri.toString())
    }

    @Test
    fun refusedRequestsLaunchNothingAndFreeTheSlot() = runBlocking {
        val activity = activity()
        // This instance is never connected, since the client starts DISCONNECTED until
        // startConnection, so the request fails before any launch.
        assertFailsWith(ErrorCode.ServiceDisconnected) { recordingPlay().requestPurchase(activity, listOf("premium"), "inapp") }

        val iap = connectedWithProducts(recordingPlay())
        val bogusOffer = listOf(AndroidSubscriptionOfferInput("monthly", "bogus"))
        // The offer tokens are absent from the product details, so both requests fail with
        // SkuOfferMismatch before launching, which leaves launches at 0.
        assertFailsWith(ErrorCode.SkuOfferMismatch) { iap.requestPurchase(activity, listOf("monthly"), "subs", bogusOffer) }
        assertFailsWith(ErrorCode.SkuOfferMismatch) {
            iap.requestPurchase(activity, listOf("premium"), "inapp", oneTimePurchaseOfferToken = "bogus")
        }
        assertEquals(0, launches.size)

        // "gold" is not in the catalogue, so its details come back unfetched and the request fails
        // with a PurchaseError carrying this message.
        val notFetched = assertFailsWith(ErrorCode.PurchaseError) { iap.requestPurchase(activity, listOf("gold"), "inapp") }
        assertEquals("Details of the products must be provided.", notFetched.error.message)

        // The billing builder refuses both update sources at once; the slot is still given back.
        runCatching { iap.requestPurchase(activity, listOf("monthly"), "subs", purchaseToken = "t", originalExternalTransactionId = "x") }
            .onSuccess { throw AssertionError("expected a refusal") }
        // This request reaches the launch and fails only with UserCancelled, which shows the
        // refused request above gave back the in-flight slot.
        assertFailsWith(ErrorCode.UserCancelled) { iap.requestPurchase(activity, listOf("premium"), "inapp") }
        // JUnit 4 test methods must return void; without this, runBlocking would return the
        // assertFailsWith result as the function's value.
        Unit
    }

    @Test
    fun disconnectFailsThePendingRequest() = runBlocking {
        val iap = connectedWithProducts(silentPlay())
        // UNDISPATCHED lets the request launch and suspend, waiting for an answer, before the next
        // line issues a second request.
        val pending = async(start = CoroutineStart.UNDISPATCHED) {
            assertFailsWith(ErrorCode.ServiceDisconnected) { iap.requestPurchase(activity(), listOf("premium"), "inapp") }
        }
        // One request at a time.
        assertFailsWith(ErrorCode.PurchaseError) { iap.requestPurchase(activity(), listOf("monthly"), "subs") }
        // Ending the connection fails the still-suspended request with ServiceDisconnected, and
        // its error carries this message.
        iap.endConnection()
        assertEquals("Billing service disconnected", pending.await().error.message)
    }

    @Test
    fun fallbackCompletesWithPurchasesMadeSinceLaunch() = runBlocking {
        // With a 50 ms fallback and no answer, the result comes from queryPurchasesAsync. The held
        // list contains two premium purchases, one stamped at time 1_000.
        val iap = connectedWithProducts(silentPlay(fallbackMillis = 50) { listOf(playPurchase("premium", time = 1_000), playPurchase("premium")) })
        val purchases = iap.requestPurchase(activity(), listOf("premium"), "inapp")
        // Only one purchase comes back: the one stamped 1_000 is dropped, and the survivor's
        // purchaseTime is later, as the test name expects for purchases made since launch.
        assertEquals(1, purchases.size)
        assertEquals(true, purchases.single().purchaseTime > 1_000)
    }
}
