package io.fenteno.models

/**
 * Identifies the payment provider originating a Web Checkout transaction.
 *
 * @property value The string representation of the provider.
 */
enum class PLYWebCheckoutProvider(val value: String) {
    STRIPE("stripe"),
    OTHER("other");

    /**
     * Only STRIPE counts as supported.
     */
    val isSupported: Boolean
        get() = this == STRIPE

    companion object {

        /**
         * Resolves a [PLYWebCheckoutProvider] by matching its name, ignoring case.
         *
         * Unknown values fall back to [PLYWebCheckoutProvider.OTHER] so callers can
         * treat unrecognized providers as unsupported.
         */
        fun fromString(value: String?): PLYWebCheckoutProvider {
            // Matches against the enum name rather than value, ignoring case, so "stripe" and
            // "STRIPE" both resolve; null never matches and yields OTHER.
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: OTHER
        }
    }
}
