/*
 * Holds the arguments for a billing program information dialog and converts them to and from a
 * string-keyed map.
 */
package io.github.tortetro.kmpiap.openiap

/** Parameters for the billing program information dialog. */
data class BillingProgramInformationDialogParamsAndroid(
    val billingProgram: BillingProgramAndroid = BillingProgramAndroid.BillingChoice,
    val externalTransactionToken: String,
) {
    fun toJson(): Map<String, kotlin.Any?> = buildMap {
        put("billingProgram", billingProgram.toJson())
        put("externalTransactionToken", externalTransactionToken)
    }
    companion object {
        /**
         * Returns null when externalTransactionToken is absent or not a string. An absent or null
         * billingProgram falls back to BillingChoice, while a non-string or unknown value throws
         * instead.
         */
        fun fromJson(json: Map<String, kotlin.Any?>): BillingProgramInformationDialogParamsAndroid? = BillingProgramInformationDialogParamsAndroid(
            billingProgram = if (json.containsKey("billingProgram") && json["billingProgram"] != null) { (json["billingProgram"] as? String)?.let { BillingProgramAndroid.fromJsonStrict(it) } ?: throw IllegalArgumentException("Missing or invalid enum input value for BillingProgramAndroid") } else BillingProgramAndroid.BillingChoice,
            externalTransactionToken = (json["externalTransactionToken"] as? String) ?: return null
        )
    }
}
