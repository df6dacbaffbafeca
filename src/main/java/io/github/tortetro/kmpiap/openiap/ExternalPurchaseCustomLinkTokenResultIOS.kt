/*
 * Carries a custom link token result, an optional error and an optional token, and converts it to
 * and from a map tagged with __typename.
 */
package io.github.tortetro.kmpiap.openiap

data class ExternalPurchaseCustomLinkTokenResultIOS(
    val error: String? = null,
    val token: String? = null,
) {
    fun toJson(): Map<String, Any?> = buildMap {
        put("__typename", "ExternalPurchaseCustomLinkTokenResultIOS")
        put("error", error)
        put("token", token)
    }

    companion object {
        /**
         * Absent or non-String values become null, so an empty map parses to both fields null.
         */
        fun fromJson(json: Map<String, Any?>): ExternalPurchaseCustomLinkTokenResultIOS =
            ExternalPurchaseCustomLinkTokenResultIOS(
                error = json["error"] as? String,
                token = json["token"] as? String,
            )
    }
}
