/*
 * Maps a network PresentationResponse into the domain Presentation model, copying most fields as
 * they are; the file-level JvmName makes the Java-visible class holding this extension
 * PresentationResponseKt.
 */
@file:JvmName("PresentationResponseKt")

package io.fenteno.network.dto

import io.fenteno.models.Presentation
import java.util.UUID

/**
 * Throws IllegalArgumentException when id is null; a missing preview or isMarkdownEnabled becomes
 * false, version becomes 1, height becomes 0 and assetsToPrefetch becomes an empty list, while
 * fetchTimestamp gets a fresh random UUID string on every call, so two mappings of the same
 * response differ there.
 */
internal fun PresentationResponse.toDomain(): Presentation = Presentation(
    id = id ?: throw IllegalArgumentException("Presentation missing required field: id"),
    vendorId = vendorId,
    backgroundColor = backgroundColor,
    backgroundColors = backgroundColors,
    closeButtonColor = closeButtonColor,
    closeButtonColors = closeButtonColors,
    defaultPlanVendorId = defaultPlanVendorId,
    defaultPresentationVendorId = defaultPresentationVendorId,
    isCloseButtonVisible = isCloseButtonVisible,
    language = language,
    root = root,
    rootLandscape = rootLandscape,
    isPreview = preview ?: false,
    previewInfo = previewInfo,
    version = version ?: 1,
    height = height ?: 0,
    campaignId = campaignId,
    campaignVendorId = campaignVendorId,
    abTestId = abTestId,
    abTestVariantId = abTestVariantId,
    abTestVariantVendorId = abTestVariantVendorId,
    abTestVendorId = abTestVendorId,
    placementId = placementId,
    placementVendorId = placementVendorId,
    audienceId = audienceId,
    audienceVendorId = audienceVendorId,
    isFallback = isFallback,
    hasPaywall = hasPaywall,
    isClient = isClient,
    contentId = contentId,
    plans = plans,
    metadata = metadata,
    headerButton = headerButton,
    backButton = backButton,
    isMarkdownEnabled = isMarkdownEnabled ?: false,
    selects = selects,
    flow = flow,
    displayMode = displayMode,
    connections = connections,
    assetsToPrefetch = assetsToPrefetch ?: emptyList(),
    fetchTimestamp = UUID.randomUUID().toString()
)
