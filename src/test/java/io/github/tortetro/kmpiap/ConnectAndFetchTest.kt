/*
 * Checks on Robolectric that a client connects, that fetchProducts returns only catalogue products
 * of the requested type, and that ending the connection makes a fetch fail with
 * ServiceDisconnected. It also checks that a failed setup throws Play's answer mapped to an
 * ErrorCode, and that a failed subscription query drops only subscriptions.
 */
package io.github.tortetro.kmpiap

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PlayStandInBillingClient
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import io.github.tortetro.kmpiap.openiap.ErrorCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectAndFetchTest {
    @Test
    fun connectsFetchesEachTypeAndDisconnects() = runBlocking {
        val iap = inAppPurchase()
        assertTrue(iap.initConnection())
        assertTrue(iap.isConnected)

        // "unknown" is not in catalogue, so it never comes back; with "all", the in-app product
        // comes first.
        val skus = listOf("premium", "monthly", "unknown")
        assertEquals(listOf("premium", "monthly"), iap.fetchProducts(skus, "all").map { it.productId })
        assertEquals(listOf("premium"), iap.fetchProducts(skus, "inapp").map { it.productId })
        assertEquals(listOf("monthly"), iap.fetchProducts(skus, "subs").map { it.productId })

        iap.endConnection()
        assertEquals(false, iap.isConnected)
        // After endConnection the client is null, so the fetch fails before any query.
        assertFailsWith(ErrorCode.ServiceDisconnected) { iap.fetchProducts(skus) }
        // runBlocking returns its last value, and JUnit 4 needs test methods to return void.
        Unit
    }

    @Test
    fun failedSetupThrowsPlayAnswer() = runBlocking {
        val iap = inAppPurchase {
            object : PlayStandInBillingClient(it, catalogue) {
                /**
                 * Setup fails synchronously, inside startConnection.
                 */
                override fun startConnection(listener: BillingClientStateListener) =
                    listener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE))
            }
        }
        assertFailsWith(ErrorCode.BillingUnavailable) { iap.initConnection() }
        // The failed answer came from the current client, so isConnected stays false.
        assertEquals(false, iap.isConnected)
    }

    @Test
    fun failedQueryFailsItsTypeOnly() = runBlocking {
        // Play answers the subscription query with an error code.
        val iap = inAppPurchase {
            object : PlayStandInBillingClient(it, catalogue) {
                override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
                    super.queryProductDetailsAsync(params) { billingResult, found ->
                        if (found.productDetailsList.any { details -> details.productType == "subs" }) {
                            listener.onProductDetailsResponse(
                                result(BillingResponseCode.SERVICE_UNAVAILABLE),
                                QueryProductDetailsResult.create(emptyList(), emptyList()),
                            )
                        } else {
                            listener.onProductDetailsResponse(billingResult, found)
                        }
                    }
            }
        }
        iap.initConnection()
        // The failed subscription type is dropped and the in-app details still return.
        assertEquals(listOf("premium"), iap.fetchProducts(listOf("premium", "monthly"), "all").map { it.productId })
        // A subs-only fetch has every query failing, so its error is rethrown.
        assertFailsWith(ErrorCode.ServiceUnavailable) { iap.fetchProducts(listOf("monthly"), "subs") }
        Unit
    }
}
