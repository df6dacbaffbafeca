package io.github.tortetro.kmpiap.openiap

/** Replaces the subscription product oldProductId with the one being bought. */
data class SubscriptionProductReplacementParamsAndroid(
    val oldProductId: String,
    val replacementMode: SubscriptionReplacementModeAndroid,
)
