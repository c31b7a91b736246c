/*
 * Copies an event's name and its presentation, placement, audience, campaign and A/B test
 * identifiers, both public and internal, into a PLYEventFacts value.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.storage.userData.PLYEventFacts

/**
 * Each argument is read directly from name or properties, with no transformation or default.
 */
internal fun PLYEvent.toEventFacts(): PLYEventFacts = PLYEventFacts(
    eventName = name,
    displayedPresentation = properties.displayedPresentation,
    internalPresentationId = properties.internalPresentationId,
    placementId = properties.placementId,
    internalPlacementId = properties.internalPlacementId,
    audienceId = properties.audienceId,
    internalAudienceId = properties.internalAudienceId,
    campaignId = properties.campaignId,
    internalCampaignId = properties.internalCampaignId,
    abTestId = properties.abTestId,
    internalAbTestId = properties.internalAbTestId,
    abTestVariantId = properties.abTestVariantId,
    internalAbTestVariantId = properties.internalAbTestVariantId,
)
