/*
 * Converts developer billing launch options to and from a string-keyed map, with toJson and
 * fromJson using the same four keys. Nested enums are written by their own toJson and read back
 * through their strict parsers.
 */
package io.github.tortetro.kmpiap.openiap

data class DeveloperBillingOptionParamsAndroid(
    val billingProgram: BillingProgramAndroid,
    val externalTransactionToken: String? = null,
    val launchMode: DeveloperBillingLaunchModeAndroid? = null,
    val linkUri: String? = null
) {
    fun toJson(): Map<String, Any?> = mapOf(
        "billingProgram" to billingProgram.toJson(),
        "externalTransactionToken" to externalTransactionToken,
        "launchMode" to launchMode?.toJson(),
        "linkUri" to linkUri
    )


    companion object {

        // Strict parse: a missing or non-string billingProgram throws. Optional keys that are
        // absent or null stay null, but a value of the wrong type throws, and so does an unknown
        // enum string.
        fun fromJson(json: Map<String, Any?>): DeveloperBillingOptionParamsAndroid? = DeveloperBillingOptionParamsAndroid(
            billingProgram = BillingProgramAndroid.fromJsonStrict(json["billingProgram"] as? String ?: throw IllegalArgumentException("Missing or invalid enum input value for BillingProgramAndroid")),
            externalTransactionToken = (json["externalTransactionToken"])?.let { it as? String ?: throw IllegalArgumentException("Invalid String input value") },
            launchMode = (json["launchMode"])?.let { DeveloperBillingLaunchModeAndroid.fromJsonStrict(it as? String ?: throw IllegalArgumentException("Missing or invalid enum input value for DeveloperBillingLaunchModeAndroid")) },
            linkUri = (json["linkUri"])?.let { it as? String ?: throw IllegalArgumentException("Invalid String input value") },
        )
    }

}
