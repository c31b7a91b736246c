package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.storage.userData.PLYEventFacts

/**
 * Each public identifier is copied next to its internal counterpart, so facts keep both forms for
 * presentation, placement, audience, campaign, A/B test and variant.
 */
internal fun PLYEvent.toEventFacts(): PLYEventFacts = PLYEventFacts(
    name = name,
    displayedPresentation = properties.displayedPresentation,
    displayedPresentationInternal = properties.internalPresentationId,
    displayedPlacement = properties.placementId,
    displayedPlacementInternal = properties.internalPlacementId,
    displayedAudience = properties.audienceId,
    displayedAudienceInternal = properties.internalAudienceId,
    displayedCampaign = properties.campaignId,
    displayedCampaignInternal = properties.internalCampaignId,
    displayedAbTest = properties.abTestId,
    displayedAbTestInternal = properties.internalAbTestId,
    displayedAbTestVariant = properties.abTestVariantId,
    displayedAbTestVariantInternal = properties.internalAbTestVariantId,
)
