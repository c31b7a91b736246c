package io.fenteno.storage.userData

/**
 * The facts attached to a tracked event: the displayed presentation, placement,
 * audience, campaign and A/B test identifiers, each with its internal counterpart.
 */
data class PLYEventFacts(
    val eventName: String,
    val displayedPresentation: String?,
    val internalPresentationId: String?,
    val placementId: String?,
    val internalPlacementId: String?,
    val audienceId: String?,
    val internalAudienceId: String?,
    val campaignId: String?,
    val internalCampaignId: String?,
    val abTestId: String?,
    val internalAbTestId: String?,
    val abTestVariantId: String?,
    val internalAbTestVariantId: String?,
)
