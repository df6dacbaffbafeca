package io.github.tortetro.kmpiap.openiap

/** Why a purchase or a query failed. */
data class PurchaseError(
    val code: ErrorCode,
    val message: String,
    val productId: String? = null,
    val debugMessage: String? = null,
)
