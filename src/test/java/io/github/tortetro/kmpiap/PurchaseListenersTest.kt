/*
 * Checks the two one-shot waiters on the purchase object: nextPurchaseUpdate completes with the
 * purchase that the next successful requestPurchase returns, and nextSubscriptionBillingIssue
 * completes only when that purchase is suspended.
 */
package io.github.tortetro.kmpiap

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseListenersTest {
    @Test
    fun waiterGetsTheNextPurchaseUpdateOnce() = runBlocking {
        val iap = connectedWithProducts(inAppPurchase { PaidPlay(it, "premium") })
        val activity = activity()
        // UNDISPATCHED runs the waiter at once up to its first suspension, so it is already
        // registered before requestPurchase runs on this single runBlocking thread.
        val firstWaiter = async(start = CoroutineStart.UNDISPATCHED) { iap.nextPurchaseUpdate() }
        val billingIssue = async(start = CoroutineStart.UNDISPATCHED) { iap.nextSubscriptionBillingIssue() }
        val first = iap.requestPurchase(activity, listOf("premium"), "inapp").single()
        assertEquals(first, firstWaiter.await())

        val secondWaiter = async(start = CoroutineStart.UNDISPATCHED) { iap.nextPurchaseUpdate() }
        // Still active after the first purchase, so a waiter registered later is not handed the
        // earlier update; it waits for the following one.
        assertTrue(secondWaiter.isActive)
        val second = iap.requestPurchase(activity, listOf("premium"), "inapp").single()
        assertEquals(second, secondWaiter.await())
        // A purchase that is not suspended raises no billing issue.
        assertTrue(billingIssue.isActive)
        // runBlocking waits for its children, so the still-waiting billing-issue waiter must be
        // cancelled or the test never returns.
        billingIssue.cancel()
    }

    @Test
    fun suspendedSubscriptionRaisesABillingIssue() = runBlocking {
        val iap = connectedWithProducts(inAppPurchase { PaidPlay(it, "monthly", suspended = true) })
        val billingIssue = async(start = CoroutineStart.UNDISPATCHED) { iap.nextSubscriptionBillingIssue() }
        val purchase = iap.requestPurchase(activity(), listOf("monthly"), "subs").single()
        assertEquals(purchase, billingIssue.await())
        assertTrue(purchase.isSuspended)
    }
}
