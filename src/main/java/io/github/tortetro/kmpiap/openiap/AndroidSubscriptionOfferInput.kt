package io.github.tortetro.kmpiap.openiap

/** A subscription offer that the caller chose for one SKU. */
data class AndroidSubscriptionOfferInput(
    val sku: String,
    val offerToken: String,
)
