package io.github.tortetro.kmpiap.openiap

/** A purchase that Play reported, as this library hands it back. */
data class Purchase(
    val productIds: List<String>,
    val purchaseToken: String,
    val orderId: String?,
    /** Play's Purchase.PurchaseState: 0 unspecified, 1 purchased, 2 pending. */
    val purchaseState: Int,
    val purchaseTime: Double,
    val isAutoRenewing: Boolean,
    val isAcknowledged: Boolean,
    val isSuspended: Boolean,
)
