/*
 * Converts Play billing programs to and from JSON strings: toJson writes the kebab-case rawValue,
 * and both parsers go through one lookup that also accepts the upper-snake spelling of each
 * constant. fromJson and fromJsonStrict accept exactly the same inputs and differ only in the
 * message of the IllegalArgumentException thrown for an unknown value.
 */
package io.github.tortetro.kmpiap.openiap

/** Billing program of the Play Billing Library, serialized by its raw value. */
enum class BillingProgramAndroid(val rawValue: String) {
    UnspecifiedBillingProgram("unspecified-billing-program"),
    ExternalContentLink("external-content-link"),
    ExternalOffer("external-offer"),
    ExternalPayments("external-payments"),
    BillingChoice("billing-choice");

    fun toJson(): String = rawValue

    companion object {
        /**
         * Each constant matches exactly two spellings, so "BILLING_CHOICE" and "billing-choice"
         * both give BillingChoice; anything else, including a mixed-case form such as
         * "Billing-Choice", gives null.
         */
        private fun fromKnownJson(value: String): BillingProgramAndroid? = when (value) {
            "unspecified-billing-program" -> UnspecifiedBillingProgram
            "external-content-link" -> ExternalContentLink
            "external-offer" -> ExternalOffer
            "external-payments" -> ExternalPayments
            "billing-choice" -> BillingChoice
            "UNSPECIFIED_BILLING_PROGRAM" -> UnspecifiedBillingProgram
            "EXTERNAL_CONTENT_LINK" -> ExternalContentLink
            "EXTERNAL_OFFER" -> ExternalOffer
            "EXTERNAL_PAYMENTS" -> ExternalPayments
            "BILLING_CHOICE" -> BillingChoice
            else -> null
        }

        fun fromJson(value: String): BillingProgramAndroid = fromKnownJson(value)
            ?: throw IllegalArgumentException("Unknown BillingProgramAndroid value: $value")

        fun fromJsonStrict(value: String): BillingProgramAndroid = fromKnownJson(value)
            ?: throw IllegalArgumentException("Unknown BillingProgramAndroid input value: $value")
    }
}
