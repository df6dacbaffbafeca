/*
 * Converts developer-provided billing details to and from a string-keyed map. toJson adds a
 * __typename entry and serialises each product through its own toJson, while fromJson ignores that
 * tag.
 */
package io.github.tortetro.kmpiap.openiap

data class DeveloperProvidedBillingDetailsAndroid(
    val externalTransactionToken: String? = null,
    val linkUri: String? = null,
    val originalExternalTransactionId: String? = null,
    val products: List<DeveloperProvidedBillingProductAndroid>
) {
    fun toJson(): Map<String, Any?> = mapOf(
        "__typename" to "DeveloperProvidedBillingDetailsAndroid",
        "externalTransactionToken" to externalTransactionToken,
        "linkUri" to linkUri,
        "originalExternalTransactionId" to originalExternalTransactionId,
        "products" to products.map { it.toJson() }
    )


    companion object {

        // Lenient parse: an optional field that is not a string becomes null, and a missing or
        // non-list products gives an empty list. Any list element that is not a map, including
        // null, throws.
        fun fromJson(json: Map<String, Any?>): DeveloperProvidedBillingDetailsAndroid = DeveloperProvidedBillingDetailsAndroid(
            externalTransactionToken = (json["externalTransactionToken"])?.let { it as? String },
            linkUri = (json["linkUri"])?.let { it as? String },
            originalExternalTransactionId = (json["originalExternalTransactionId"])?.let { it as? String },
            products = (json["products"] as? List<*>)
                ?.mapNotNull { (it as? Map<String, Any?>)?.let { nested -> DeveloperProvidedBillingProductAndroid.fromJson(nested) } ?: throw IllegalArgumentException("Missing required object for DeveloperProvidedBillingProductAndroid") } ?: emptyList(),
        )
    }

}
