package io.github.tortetro.kmpiap

import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.CancellationException

/** What one product-details query found. */
internal data class ProductQueryOutcome(val productDetails: List<ProductDetails>)

/**
 * Runs one query and captures its failure, so that the in-app and the subscription query of one
 * fetch can run side by side without one cancelling the other. Cancellation still propagates.
 */
internal suspend fun collectProductQueryOutcomesCapture(
    query: suspend () -> ProductQueryOutcome,
): Result<ProductQueryOutcome> =
    try {
        Result.success(query())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
