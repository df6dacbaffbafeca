package io.github.tortetro.kmpiap.openiap

/** Product-level replacement mode of a subscription change. */
enum class SubscriptionReplacementModeAndroid {
    UnknownReplacementMode,
    WithTimeProration,
    ChargeProratedPrice,
    WithoutProration,
    ChargeFullPrice,
    Deferred,
    KeepExisting,
}
