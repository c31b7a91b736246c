package io.fenteno.ext

/**
 * Who handles transactions: in [Full] the SDK buys, restores and validates; in [Observer] the app
 * does, and the SDK only observes.
 */
sealed class PLYRunningMode(val name: String) {
    object Observer : PLYRunningMode("Observer")
    object Full : PLYRunningMode("Full")

    /** Whether the SDK itself may purchase, restore and validate transactions. */
    fun checkCanValidateTransaction(): Boolean = this == Full

    override fun toString(): String = name
}
