/*
 * Bundles the billingResult and queryResult of one product details query into one value.
 */
package io.fenteno.google

import v3.g_2
import v3.r

data class ProductDetailsQueryResponse(val billingResult: g_2, val queryResult: r)
