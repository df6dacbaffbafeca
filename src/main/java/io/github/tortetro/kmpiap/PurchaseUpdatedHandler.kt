package io.github.tortetro.kmpiap

import io.github.tortetro.kmpiap.openiap.Purchase
import io.github.tortetro.kmpiap.openiap.PurchaseUpdatedListenerOptions
import kotlinx.coroutines.flow.first

internal class PurchaseUpdatedHandler(private val owner: InAppPurchaseAndroid) {
    // The options are not used; this waits for the next purchase update.
    suspend operator fun invoke(options: PurchaseUpdatedListenerOptions): Purchase {
        // Suspends for one emission, then stops collecting; later updates need another call.
        return owner.purchaseUpdatedListener.first()
    }
}
