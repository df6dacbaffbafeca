/*
 * Carries a Meta Horizon sku and an optional user id for IAPKit verification, read from and
 * written to a string-keyed map.
 */
package io.github.tortetro.kmpiap.openiap

/**
 * Meta Horizon verification data for IAPKit.
 */
data class RequestVerifyPurchaseWithIapkitHorizonProps(
    val sku: String,
    val userId: String? = null,
) {
    companion object {
        fun fromJson(json: Map<String, Any?>): RequestVerifyPurchaseWithIapkitHorizonProps? {
            val sku = json["sku"] as? String
            // A non-string userId throws even when sku is absent, because this check runs before
            // the sku test.
            val userId = json["userId"]?.let { raw ->
                (raw as? String)
                    ?: throw IllegalArgumentException("Invalid String input value")
            }
            if (sku == null) return null
            return RequestVerifyPurchaseWithIapkitHorizonProps(
                sku = sku,
                userId = userId,
            )
        }
    }

    fun toJson(): Map<String, Any?> {
        // An unset userId is written as a null entry, which fromJson reads back as null.
        return mapOf(
            "sku" to sku,
            "userId" to userId,
        )
    }
}
