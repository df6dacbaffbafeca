/*
 * Suspends until the owner's subscription billing issue flow emits, then returns that single
 * purchase.
 */
package io.github.tortetro.kmpiap

import io.github.tortetro.kmpiap.openiap.Purchase
import kotlinx.coroutines.flow.first

internal class SubscriptionBillingIssueHandler(private val owner: InAppPurchaseAndroid) {
    suspend operator fun invoke(): Purchase {
        // first() stops collecting after one value and throws NoSuchElementException if the flow
        // completes empty.
        return owner.subscriptionBillingIssueListener.first()
    }
}
