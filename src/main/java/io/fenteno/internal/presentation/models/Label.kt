/*
 * Serializable label component holding display text, an optional countdown and vendor ids, which
 * it resolves into a plan and promo offer through suspending Fenteno lookups.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.common.CountdownHelper
import io.fenteno.common.containsCountdownTag
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("label")
data class Label(
    @SerialName("text")
    val text: String? = null,

    @SerialName("intro_price_text")
    val introText: String? = null,

    @SerialName("plan_vendor_id")
    val planVendorId: String? = null,

    @SerialName("promo_offer_vendor_id")
    val offerVendorId: String? = null,

    @SerialName("highlights")
    val highlights: List<Highlight>? = null,

    @SerialName("countdown_in_seconds")
    val countdownInSeconds: Long? = null,
) : Component() {

    /**
     * Computed once when the label is built, null without seconds, and skipped by serialization.
     */
    @Transient
    val countdownDate: Date? = countdownInSeconds?.let { CountdownHelper.getEndDate(it) }

    fun hasCountdown(): Boolean {
        // True if an end date exists or either text contains a countdown tag.
        return countdownDate != null || text.containsCountdownTag() || introText.containsCountdownTag()
    }

    suspend fun offer(): PLYPromoOffer? {
        // Without an offer id no lookup runs; a missing plan also yields null.
        val offerId = offerVendorId ?: return null
        return plan()?.getPromoOffer(offerId)
    }

    suspend fun plan(): PLYPlan? {
        // A null plan id skips the lookup.
        return planVendorId?.let {
            Fenteno.plan(it)
        }
    }

}
