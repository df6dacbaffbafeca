/*
 * Maps the single browser notice type to its lowercase raw string and parses several spellings
 * back into it.
 */
package io.github.tortetro.kmpiap.openiap

enum class ExternalPurchaseCustomLinkNoticeTypeIOS(val rawValue: String) {
    Browser("browser");

    /**
     * Always emits the lowercase raw value, so "BROWSER" read in comes back out as "browser".
     */
    fun toJson(): String = rawValue

    companion object {
        /**
         * Only the all-caps, capitalized and lowercase spellings match; mixed case such as
         * "bROWSER" returns null.
         */
        private fun fromKnownJson(value: String): ExternalPurchaseCustomLinkNoticeTypeIOS? = when (value) {
            "BROWSER" -> Browser
            "Browser" -> Browser
            "browser" -> Browser
            else -> null
        }

        fun fromJson(value: String): ExternalPurchaseCustomLinkNoticeTypeIOS =
            fromKnownJson(value)
                ?: throw IllegalArgumentException("Unknown ExternalPurchaseCustomLinkNoticeTypeIOS value: $value")

        /**
         * Behaves like fromJson; both throw IllegalArgumentException on unknown input and differ
         * only in the message text.
         */
        fun fromJsonStrict(value: String): ExternalPurchaseCustomLinkNoticeTypeIOS =
            fromKnownJson(value)
                ?: throw IllegalArgumentException("Unknown ExternalPurchaseCustomLinkNoticeTypeIOS input value: $value")
    }
}
