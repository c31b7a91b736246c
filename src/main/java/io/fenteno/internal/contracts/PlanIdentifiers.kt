/*
 * Pairs a plan's nullable public and vendor ids with its offers.
 */
package io.fenteno.internal.contracts

data class PlanIdentifiers(
    val publicId: String?,
    val vendorId: String?,
    val offers: List<OfferIdentifiers>,
)
