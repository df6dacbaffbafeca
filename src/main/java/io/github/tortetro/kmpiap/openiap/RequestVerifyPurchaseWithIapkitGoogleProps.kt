/*
 * Wraps a Google Play purchase token for IAPKit verification and converts it to and from a one-key
 * map.
 */
package io.github.tortetro.kmpiap.openiap

/**
 * Google Play verification credentials for IAPKit.
 */
data class RequestVerifyPurchaseWithIapkitGoogleProps(
    val purchaseToken: String,
) {
    companion object {
        fun fromJson(json: Map<String, Any?>): RequestVerifyPurchaseWithIapkitGoogleProps? {
            // A missing or non-string purchaseToken makes fromJson return null, and nothing here
            // throws.
            val purchaseToken = json["purchaseToken"] as? String
            if (purchaseToken == null) return null
            return RequestVerifyPurchaseWithIapkitGoogleProps(
                purchaseToken = purchaseToken,
            )
        }
    }

    fun toJson(): Map<String, Any?> {
        return mapOf(
            "purchaseToken" to purchaseToken,
        )
    }
}
