/*
 * Holds preview settings that are decoded from JSON through the serial names and passed between
 * Android components as a Parcelable; offerType turns the intro-offer flag into an offer type.
 */
package io.fenteno.models

import android.os.Parcelable
import io.fenteno.ext.PLYOfferType
import io.fenteno.views.presentation.PLYThemeMode
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Because enabled is marked Transient, decoding never reads it and it comes out false.
 */
@Parcelize
@Serializable
data class PreviewInfo(
    @SerialName("intro_offer")
    val introOffer: Boolean = false,
    @SerialName("theme_mode")
    val themeMode: PLYThemeMode = PLYThemeMode.SYSTEM,
    @SerialName("visibility_conditions_selected")
    val visibilityConditions: Map<String, List<String>>? = null,
    @Transient
    val enabled: Boolean = false
) : Parcelable {

    /**
     * Only INTRO_OFFER or NONE can come back.
     */
    fun offerType(): PLYOfferType {
        if (introOffer) {
            return PLYOfferType.INTRO_OFFER
        }
        return PLYOfferType.NONE
    }

}
