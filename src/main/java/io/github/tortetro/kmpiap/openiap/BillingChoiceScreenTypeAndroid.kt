/*
 * Converts a billing choice screen type to and from its string form. toJson writes the kebab-case
 * raw value. Both parsers share one lookup that accepts that form or upper snake case, and they
 * throw on anything else.
 */
package io.github.tortetro.kmpiap.openiap

/** Billing choice screen type, serialized by its raw value. */
enum class BillingChoiceScreenTypeAndroid(val rawValue: String) {
    Unspecified("unspecified"),
    DeveloperRendered("developer-rendered"),
    GoogleRendered("google-rendered");
    fun toJson(): String = rawValue
    companion object {
        /**
         * Matching is case-sensitive, so "Google-Rendered" yields null here.
         */
        private fun fromKnownJson(value: String): BillingChoiceScreenTypeAndroid? = when (value) {
            "unspecified" -> Unspecified
            "developer-rendered" -> DeveloperRendered
            "google-rendered" -> GoogleRendered
            "UNSPECIFIED" -> Unspecified
            "DEVELOPER_RENDERED" -> DeveloperRendered
            "GOOGLE_RENDERED" -> GoogleRendered
            else -> null
        }
        /**
         * Behaves the same as fromJsonStrict; only the exception message differs.
         */
        fun fromJson(value: String): BillingChoiceScreenTypeAndroid =
            fromKnownJson(value) ?: throw IllegalArgumentException("Unknown BillingChoiceScreenTypeAndroid value: $value")
        fun fromJsonStrict(value: String): BillingChoiceScreenTypeAndroid =
            fromKnownJson(value) ?: throw IllegalArgumentException("Unknown BillingChoiceScreenTypeAndroid input value: $value")
    }
}
