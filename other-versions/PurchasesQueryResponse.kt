/*
 * Holds a billingResult together with a list of Play Billing Purchase objects as one value.
 */
package io.fenteno.google

import com.android.billingclient.api.Purchase
import v3.g_2

data class PurchasesQueryResponse(
    val billingResult: g_2,
    val purchasesList: List<Purchase>
)
