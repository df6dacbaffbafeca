/*
 * Holds the outcome of a custom link notice, a continued flag and an optional error, and converts
 * it to and from a string-keyed map that carries a __typename tag.
 */
package io.github.tortetro.kmpiap.openiap

data class ExternalPurchaseCustomLinkNoticeResultIOS(
    val continued: Boolean,
    val error: String? = null,
) {
    fun toJson(): Map<String, Any?> = buildMap {
        put("__typename", "ExternalPurchaseCustomLinkNoticeResultIOS")
        put("continued", continued)
        put("error", error)
    }

    companion object {
        /**
         * A missing or non-Boolean continued reads as false and a non-String error as null, so
         * parsing never throws.
         */
        fun fromJson(json: Map<String, Any?>): ExternalPurchaseCustomLinkNoticeResultIOS =
            ExternalPurchaseCustomLinkNoticeResultIOS(
                continued = json["continued"] as? Boolean ?: false,
                error = json["error"] as? String,
            )
    }
}
