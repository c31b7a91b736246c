/*
 * Pairs an offer's public id and vendor id, and either may be null.
 */
package io.fenteno.internal.contracts

data class OfferIdentifiers(
    val publicId: String?,
    val vendorId: String?,
)
