/*
 * Maps the developer billing type to and from its string form. Output always uses the kebab-case
 * rawValue, while parsing also accepts the upper snake-case spelling. For example, "IN_APP" and
 * "in-app" both give InApp, whose toJson is "in-app".
 */
package io.github.tortetro.kmpiap.openiap

enum class DeveloperBillingTypeAndroid(val rawValue: String) {
    DeveloperBillingTypeUnspecified("developer-billing-type-unspecified"),
    InApp("in-app"),
    ExternalLink("external-link");

    fun toJson(): String = rawValue

    companion object {
        /**
         * Shared lookup for both parsers; matching is exact and case-sensitive, so "In-App"
         * returns null.
         */
        private fun fromKnownJson(value: String): DeveloperBillingTypeAndroid? = when (value) {
            "DEVELOPER_BILLING_TYPE_UNSPECIFIED" -> DeveloperBillingTypeAndroid.DeveloperBillingTypeUnspecified
            "developer-billing-type-unspecified" -> DeveloperBillingTypeAndroid.DeveloperBillingTypeUnspecified
            "IN_APP" -> DeveloperBillingTypeAndroid.InApp
            "in-app" -> DeveloperBillingTypeAndroid.InApp
            "EXTERNAL_LINK" -> DeveloperBillingTypeAndroid.ExternalLink
            "external-link" -> DeveloperBillingTypeAndroid.ExternalLink
            else -> null
        }

        fun fromJson(value: String): DeveloperBillingTypeAndroid = fromKnownJson(value)
            ?: throw IllegalArgumentException("Unknown DeveloperBillingTypeAndroid value: $value")

        /**
         * Uses the same lookup as fromJson; the two differ only in the exception message.
         */
        fun fromJsonStrict(value: String): DeveloperBillingTypeAndroid = fromKnownJson(value)
            ?: throw IllegalArgumentException("Unknown DeveloperBillingTypeAndroid input value: $value")
    }
}
