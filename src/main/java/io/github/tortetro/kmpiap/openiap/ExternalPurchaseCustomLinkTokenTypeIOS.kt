/*
 * Maps the two custom link token types to lowercase raw strings and parses them back, with both
 * public parsers sharing one lookup.
 */
package io.github.tortetro.kmpiap.openiap

enum class ExternalPurchaseCustomLinkTokenTypeIOS(val rawValue: String) {
    Acquisition("acquisition"),
    Services("services");

    fun toJson(): String = rawValue

    companion object {
        /**
         * Matches only exact all-caps, capitalized or lowercase forms, so "SERVICES" gives
         * Services but "sErvices" gives null.
         */
        private fun fromKnownJson(value: String): ExternalPurchaseCustomLinkTokenTypeIOS? = when (value) {
            "ACQUISITION" -> Acquisition
            "Acquisition" -> Acquisition
            "acquisition" -> Acquisition
            "SERVICES" -> Services
            "Services" -> Services
            "services" -> Services
            else -> null
        }

        fun fromJson(value: String): ExternalPurchaseCustomLinkTokenTypeIOS =
            fromKnownJson(value)
                ?: throw IllegalArgumentException("Unknown ExternalPurchaseCustomLinkTokenTypeIOS value: $value")

        /**
         * Same result as fromJson; both throw IllegalArgumentException on unknown input and differ
         * only in the message text.
         */
        fun fromJsonStrict(value: String): ExternalPurchaseCustomLinkTokenTypeIOS =
            fromKnownJson(value)
                ?: throw IllegalArgumentException("Unknown ExternalPurchaseCustomLinkTokenTypeIOS input value: $value")
    }
}
