/*
 * The failure kinds a PurchaseError carries; Play's response codes map to all but
 * SkuOfferMismatch, and unlisted codes map to Unknown.
 */
package io.github.tortetro.kmpiap.openiap

enum class ErrorCode {
    Unknown,
    UserCancelled,
    ServiceDisconnected,
    ServiceTimeout,
    FeatureNotSupported,
    ServiceUnavailable,
    BillingUnavailable,
    ItemUnavailable,
    DeveloperError,
    PurchaseError,
    AlreadyOwned,
    ItemNotOwned,
    NetworkError,
    SkuOfferMismatch,
}
