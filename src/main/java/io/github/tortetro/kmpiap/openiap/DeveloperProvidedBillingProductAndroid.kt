package io.github.tortetro.kmpiap.openiap

/** One product of the developer-provided billing details. */
data class DeveloperProvidedBillingProductAndroid(
    val id: String? = null,
    val offerToken: String? = null,
    val type: String? = null
) {
    fun toJson(): Map<String, Any?> = mapOf(
        "__typename" to "DeveloperProvidedBillingProductAndroid",
        "id" to id,
        "offerToken" to offerToken,
        "type" to type
    )


    companion object {

        // Lenient like its parent: a missing or non-string field becomes null.
        fun fromJson(json: Map<String, Any?>): DeveloperProvidedBillingProductAndroid = DeveloperProvidedBillingProductAndroid(
            id = (json["id"])?.let { it as? String },
            offerToken = (json["offerToken"])?.let { it as? String },
            type = (json["type"])?.let { it as? String },
        )
    }

}
