/*
 * Holds one fetched presentation as the view layer uses it, with backend internal ids and public
 * vendor ids side by side. Its color methods pick a themed color and fall back to the plain
 * string. The type getter classifies the presentation from its flags and root. toPublic() turns it
 * into the public Loaded handle: vendor ids fill the public id fields, internal ids go to the
 * internal* fields, and null plans and connections become empty lists.
 */
package io.fenteno.models

import io.fenteno.ext.PLYConnection
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationMetadata
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.presentation.models.Colors
import io.fenteno.internal.presentation.models.Component
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.serialization.json.JsonObject

/** A presentation as the view layer holds it. */
internal typealias PLYInternalPresentation = Presentation

/**
 * A fetched presentation (see PresentationResponse.toDomain()). The `*Id` fields are the backend's
 * internal ids, the `*VendorId` fields the public ones; each fetch has its own [requestId].
 */
internal data class Presentation(
    val id: String,
    val vendorId: String?,
    val backgroundColor: String?,
    val backgroundColors: Colors?,
    val closeButtonColor: String?,
    val closeButtonColors: Colors?,
    val defaultPlanVendorId: String?,
    val defaultPresentationVendorId: String?,
    val isCloseButtonVisible: Boolean?,
    val language: String?,
    val root: Component?,
    val rootLandscape: Component?,
    val isPreview: Boolean,
    val previewInfo: PreviewInfo?,
    val version: Int,
    val height: Int,
    val campaignId: String?,
    val campaignVendorId: String?,
    val abTestId: String?,
    val abTestVariantId: String?,
    val abTestVariantVendorId: String?,
    val abTestVendorId: String?,
    val placementId: String?,
    val placementVendorId: String?,
    val audienceId: String?,
    val audienceVendorId: String?,
    val isFallback: Boolean?,
    val hasPaywall: Boolean?,
    val isClient: Boolean?,
    val contentId: String?,
    val plans: List<PLYPresentationPlan>?,
    val metadata: JsonObject?,
    val headerButton: HeaderButton?,
    val backButton: HeaderButton?,
    val isMarkdownEnabled: Boolean,
    val selects: List<Select>?,
    val flow: Flow?,
    val displayMode: PLYTransition?,
    val connections: List<PLYConnection>?,
    val assetsToPrefetch: List<PLYAsset>,
    val fetchTimestamp: String,
) {
    /**
     * Read straight from fetchTimestamp, so a copy() of this instance keeps the same request id
     * and only a new fetch changes it.
     */
    val requestId: String get() = fetchTimestamp

    /**
     * Same value as isPreview; toPublic() passes isPreview to the handle's preview field.
     */
    val preview: Boolean get() = isPreview

    /** The background color for the current theme (dark or light), else the single color. */
    fun backgroundColor(): String? = backgroundColors?.color() ?: backgroundColor

    /**
     * Same fallback as backgroundColor(): the themed color when closeButtonColors yields one, else
     * the single string, and null when neither is set.
     */
    fun closeButtonColor(): String? = closeButtonColors?.color() ?: closeButtonColor

    /**
     * Checks run in order and the first match wins, so a client presentation with a null root is
     * CLIENT, not DEACTIVATED.
     */
    val type: PLYPresentationType
        get() = when {
            // isClient and isFallback are nullable; a null counts the same as false here.
            isClient == true -> PLYPresentationType.CLIENT
            isFallback == true -> PLYPresentationType.FALLBACK
            // Only the portrait root is checked; a presentation with just rootLandscape set is
            // still DEACTIVATED.
            root == null -> PLYPresentationType.DEACTIVATED
            else -> PLYPresentationType.NORMAL
        }

    /** The public handle of this presentation: public ids outside, internal ids kept for events. */
    fun toPublic(): PLYPresentationBase.Loaded = PLYPresentationBase.Loaded(
        placementId = placementVendorId,
        screenId = vendorId,
        audienceId = audienceVendorId,
        abTestId = abTestVendorId,
        abTestVariantId = abTestVariantVendorId,
        campaignId = campaignVendorId,
        flowId = flow?.vendorId,
        language = language,
        type = type,
        plans = plans.orEmpty(),
        metadata = metadata?.let { PLYPresentationMetadata(it) },
        backgroundColor = backgroundColor(),
        contentId = contentId,
        height = height,
        displayMode = displayMode,
        connections = connections.orEmpty(),
        preview = isPreview,
        previewInfo = previewInfo,
        internalId = id,
        internalPlacementId = placementId,
        internalAudienceId = audienceId,
        internalAbTestId = abTestId,
        internalAbTestVariantId = abTestVariantId,
        requestId = requestId,
        internalCampaignId = campaignId,
        flow = flow,
    )
}
