/*
 * Converts developer billing launch modes to and from JSON strings: toJson writes rawValue, and
 * both parsers share one lookup that returns null for unknown text, which each parser then turns
 * into an IllegalArgumentException.
 */
package io.github.tortetro.kmpiap.openiap

/** How the developer billing option's link is launched, serialized by its raw value. */
enum class DeveloperBillingLaunchModeAndroid(val rawValue: String) {
    LaunchModeUnspecified("launch-mode-unspecified"),
    LaunchInExternalBrowserOrApp("launch-in-external-browser-or-app"),
    CallerWillLaunchLink("caller-will-launch-link");

    /**
     * Whatever this returns parses back to the same constant through either parser, because every
     * rawValue appears in the lookup.
     */
    fun toJson(): String = rawValue

    companion object {
        /**
         * Matching is exact, so "CALLER_WILL_LAUNCH_LINK" and "caller-will-launch-link" both give
         * CallerWillLaunchLink, but "caller_will_launch_link" or a padded string gives null.
         */
        private fun fromKnownJson(value: String): DeveloperBillingLaunchModeAndroid? = when (value) {
            "launch-mode-unspecified" -> LaunchModeUnspecified
            "launch-in-external-browser-or-app" -> LaunchInExternalBrowserOrApp
            "caller-will-launch-link" -> CallerWillLaunchLink
            "LAUNCH_MODE_UNSPECIFIED" -> LaunchModeUnspecified
            "LAUNCH_IN_EXTERNAL_BROWSER_OR_APP" -> LaunchInExternalBrowserOrApp
            "CALLER_WILL_LAUNCH_LINK" -> CallerWillLaunchLink
            else -> null
        }

        fun fromJson(value: String): DeveloperBillingLaunchModeAndroid = fromKnownJson(value)
            ?: throw IllegalArgumentException("Unknown DeveloperBillingLaunchModeAndroid value: $value")

        fun fromJsonStrict(value: String): DeveloperBillingLaunchModeAndroid = fromKnownJson(value)
            ?: throw IllegalArgumentException("Unknown DeveloperBillingLaunchModeAndroid input value: $value")
    }
}
