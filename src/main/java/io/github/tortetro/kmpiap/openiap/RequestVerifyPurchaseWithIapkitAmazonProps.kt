/*
 * Holds Amazon receipt fields for an IAPKit purchase check and converts them to and from a
 * string-keyed map. A map from toJson passed back to fromJson gives the same four values, because
 * null entries are skipped like missing keys.
 */
package io.github.tortetro.kmpiap.openiap

/**
 * Amazon verification data for IAPKit.
 *
 * `expectedProductId` is not part of equality, hashing, `toString` or `copy`.
 */
data class RequestVerifyPurchaseWithIapkitAmazonProps(
    val receiptId: String,
    val sandbox: Boolean? = null,
    val userId: String? = null,
) {
    /**
     * Product id the receipt is expected to belong to.
     */
    var expectedProductId: String? = null
        /**
         * Only the secondary constructor assigns this, so it cannot change after construction.
         */
        private set

    /**
     * expectedProductId has no default here, so a call with three values goes to the primary
     * constructor and leaves it null.
     */
    constructor(
        receiptId: String,
        sandbox: Boolean? = null,
        userId: String? = null,
        expectedProductId: String?,
    ) : this(receiptId, sandbox, userId) {
        this.expectedProductId = expectedProductId
    }

    companion object {
        fun fromJson(json: Map<String, Any?>): RequestVerifyPurchaseWithIapkitAmazonProps? {
            val receiptId = json["receiptId"] as? String
            // A present key of the wrong type throws, but a wrong-typed receiptId only gives null.
            // These checks run before the receiptId test, so a map with no receiptId and a bad
            // sandbox throws instead of returning null.
            val sandbox = json["sandbox"]?.let { raw ->
                (raw as? Boolean)
                    ?: throw IllegalArgumentException("Invalid Boolean input value")
            }
            val userId = json["userId"]?.let { raw ->
                (raw as? String)
                    ?: throw IllegalArgumentException("Invalid String input value")
            }
            val expectedProductId = json["expectedProductId"]?.let { raw ->
                (raw as? String)
                    ?: throw IllegalArgumentException("Invalid String input value")
            }
            if (receiptId == null) return null
            return RequestVerifyPurchaseWithIapkitAmazonProps(
                receiptId = receiptId,
                sandbox = sandbox,
                userId = userId,
                expectedProductId = expectedProductId,
            )
        }
    }

    fun toJson(): Map<String, Any?> {
        return mapOf(
            "expectedProductId" to expectedProductId,
            "userId" to userId,
            "receiptId" to receiptId,
            "sandbox" to sandbox,
        )
    }
}
