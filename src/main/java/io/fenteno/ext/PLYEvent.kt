/*
 * Defines the events the SDK raises and the JSON properties sent with each one. Every PLYEvent
 * subclass fixes its event name in the superclass call and builds its properties either directly
 * or through PLYEventProperties.of, which copies a loaded presentation's public and internal ids.
 * PLYEvent.contentId is the fallback content id on both paths, so it must be set before an event
 * is created for that event to carry it. kotlinx.serialization writes the properties under the
 * snake_case names given by SerialName.
 */
package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.PLYError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON properties of an event sent to the backend: the displayed presentation with its
 * placement, audience, campaign and A/B test (public and internal ids), plus the event's own details.
 */
@Serializable
data class PLYEventProperties(
    @SerialName("displayed_presentation") val displayedPresentation: String? = null,
    @SerialName("internal_presentation_id") val internalPresentationId: String? = null,
    @SerialName("placement_id") val placementId: String? = null,
    @SerialName("internal_placement_id") val internalPlacementId: String? = null,
    @SerialName("audience_id") val audienceId: String? = null,
    @SerialName("internal_audience_id") val internalAudienceId: String? = null,
    @SerialName("campaign_id") val campaignId: String? = null,
    @SerialName("internal_campaign_id") val internalCampaignId: String? = null,
    @SerialName("ab_test_id") val abTestId: String? = null,
    @SerialName("internal_ab_test_id") val internalAbTestId: String? = null,
    @SerialName("ab_test_variant_id") val abTestVariantId: String? = null,
    @SerialName("internal_ab_test_variant_id") val internalAbTestVariantId: String? = null,
    @SerialName("content_id") val contentId: String? = PLYEvent.contentId,
    @SerialName("plan_vendor_id") val planVendorId: String? = null,
    @SerialName("promo_offer_vendor_id") val offerVendorId: String? = null,
    @SerialName("product_vendor_id") val productVendorId: String? = null,
    @SerialName("plan_change_type") val planChangeType: String? = null,
    @SerialName("web_checkout_provider") val webCheckoutProvider: String? = null,
    @SerialName("url") val url: String? = null,
    @SerialName("error_message") val errorMessage: String? = null,
) {
    /**
     * The presentation's own contentId wins; when it is null, PLYEvent.contentId is used. Example:
     * with a null presentation, every id is null, and only the vendor ids, the error message and
     * the global content id remain. productVendorId, planChangeType, webCheckoutProvider and url
     * are never set here, so they stay null.
     */
    internal companion object {
        /** The ids of [presentation] (none when null) with the given event details. */
        fun of(
            presentation: PLYPresentationBase.Loaded?,
            planVendorId: String? = null,
            offerVendorId: String? = null,
            errorMessage: String? = null,
        ) = PLYEventProperties(
            displayedPresentation = presentation?.screenId,
            internalPresentationId = presentation?.internalId,
            placementId = presentation?.placementId,
            internalPlacementId = presentation?.internalPlacementId,
            audienceId = presentation?.audienceId,
            internalAudienceId = presentation?.internalAudienceId,
            campaignId = presentation?.campaignId,
            internalCampaignId = presentation?.internalCampaignId,
            abTestId = presentation?.abTestId,
            internalAbTestId = presentation?.internalAbTestId,
            abTestVariantId = presentation?.abTestVariantId,
            internalAbTestVariantId = presentation?.internalAbTestVariantId,
            contentId = presentation?.contentId ?: PLYEvent.contentId,
            planVendorId = planVendorId,
            offerVendorId = offerVendorId,
            errorMessage = errorMessage,
        )
    }
}

/** An SDK event: its [name] and the [properties] sent with it. */
sealed class PLYEvent(val name: String, val properties: PLYEventProperties = PLYEventProperties()) {
    /**
     * Only displayed_presentation and the default content id are filled; the internal presentation
     * id stays null.
     */
    class PresentationOpened(presentationVendorId: String) :
        PLYEvent("PRESENTATION_OPENED", PLYEventProperties(displayedPresentation = presentationVendorId))
    /**
     * The vendor id goes into placement_id; internal_placement_id stays null.
     */
    class PlacementOpened(placementVendorId: String) :
        PLYEvent("PLACEMENT_OPENED", PLYEventProperties(placementId = placementVendorId))
    /**
     * Detail-free events take the superclass default PLYEventProperties(), whose contentId is read
     * from PLYEvent.contentId when the event is constructed, not when it is sent.
     */
    class PresentationClosed : PLYEvent("PRESENTATION_CLOSED")
    class PurchaseCancelled : PLYEvent("PURCHASE_CANCELLED")
    class RestoreStarted : PLYEvent("RESTORE_STARTED")
    /**
     * PLYManager.restorePurchases passes a null presentation when billing is not ready, so that
     * event carries only the error message and the global content id.
     */
    class RestoreFailed(error: PLYError, presentation: PLYPresentationBase.Loaded?) :
        PLYEvent("RESTORE_FAILED", PLYEventProperties.of(presentation, errorMessage = error.message))
    /**
     * A Throwable's message may be null, so error_message can be null here.
     */
    class InAppNotAvailable(error: Throwable) :
        PLYEvent("IN_APP_NOT_AVAILABLE", PLYEventProperties(errorMessage = error.message))
    class StoreProductFetchFailed(errorMessage: String?) :
        PLYEvent("STORE_PRODUCT_FETCH_FAILED", PLYEventProperties(errorMessage = errorMessage))
    /**
     * The plan and offer vendor ids are sent alongside the presentation ids copied by of.
     */
    class ReceiptCreated(planVendorId: String?, offerVendorId: String?, presentation: PLYPresentationBase.Loaded?) :
        PLYEvent("RECEIPT_CREATED", PLYEventProperties.of(presentation, planVendorId, offerVendorId))
    /**
     * Unlike ReceiptCreated, the presentation defaults to null, so callers without a screen can
     * omit it.
     */
    class ReceiptValidated(planVendorId: String?, offerVendorId: String?, presentation: PLYPresentationBase.Loaded? = null) :
        PLYEvent("RECEIPT_VALIDATED", PLYEventProperties.of(presentation, planVendorId, offerVendorId))
    /**
     * No offer vendor id is passed, so promo_offer_vendor_id is always null for this event.
     */
    class ReceiptFailed(error: PLYError, planVendorId: String?, presentation: PLYPresentationBase.Loaded?) :
        PLYEvent("RECEIPT_FAILED", PLYEventProperties.of(presentation, planVendorId, errorMessage = error.message))
    class SubscriptionDetailsViewed(productVendorId: String?) :
        PLYEvent("SUBSCRIPTION_DETAILS_VIEWED", PLYEventProperties(productVendorId = productVendorId))
    /**
     * change is written into plan_change_type exactly as given; no value is checked.
     */
    class SubscriptionPlanTapped(planVendorId: String?, change: String) :
        PLYEvent("SUBSCRIPTION_PLAN_TAPPED", PLYEventProperties(planVendorId = planVendorId, planChangeType = change))
    class SubscriptionCancelTapped(planVendorId: String?) :
        PLYEvent("SUBSCRIPTION_CANCEL_TAPPED", PLYEventProperties(planVendorId = planVendorId))
    /**
     * provider and url are required, and the error message may be null.
     */
    class WebCheckoutTimedOut(provider: String, url: String, errorMessage: String?) :
        PLYEvent("WEB_CHECKOUT_TIMED_OUT", PLYEventProperties(webCheckoutProvider = provider, url = url, errorMessage = errorMessage))
    class WebCheckoutError(provider: String, url: String, errorMessage: String?) :
        PLYEvent("WEB_CHECKOUT_ERROR", PLYEventProperties(webCheckoutProvider = provider, url = url, errorMessage = errorMessage))

    /**
     * Volatile makes a write on one thread visible to events built on another. Because the value
     * is read when an event is constructed, changing it later does not alter events already built.
     */
    companion object {
        /** The content id of the screen being shown; sent with events and web checkout receipts. */
        @Volatile
        var contentId: String? = null
    }
}
