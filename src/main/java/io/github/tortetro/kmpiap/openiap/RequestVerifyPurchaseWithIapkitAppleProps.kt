/*
 * Wraps an App Store JWS string for IAPKit verification and converts it to and from a one-key map.
 */
package io.github.tortetro.kmpiap.openiap

/**
 * Apple App Store verification credentials for IAPKit.
 */
data class RequestVerifyPurchaseWithIapkitAppleProps(
    val jws: String,
) {
    companion object {
        fun fromJson(json: Map<String, Any?>): RequestVerifyPurchaseWithIapkitAppleProps? {
            // A missing jws, or one that is not a String, gives null rather than an exception.
            val jws = json["jws"] as? String
            if (jws == null) return null
            return RequestVerifyPurchaseWithIapkitAppleProps(
                jws = jws,
            )
        }
    }

    fun toJson(): Map<String, Any?> {
        return mapOf(
            "jws" to jws,
        )
    }
}
