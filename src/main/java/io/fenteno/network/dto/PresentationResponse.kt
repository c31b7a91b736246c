/*
 * Holds a presentation payload that kotlinx.serialization decodes from JSON into one flat,
 * immutable data class with no logic of its own. Each property is bound to a snake_case key
 * through @SerialName, so a Kotlin property can be renamed without changing the JSON key it reads.
 * Nested values such as components, plans, colors, selects and flow reuse other serializable
 * models. Metadata stays a raw JsonObject, so its contents are never checked here and callers read
 * its keys themselves.
 */
package io.fenteno.network.dto

import io.fenteno.internal.presentation.models.Colors
import io.fenteno.internal.presentation.models.Component
import io.fenteno.models.Flow
import io.fenteno.models.HeaderButton
import io.fenteno.models.PLYAsset
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.models.PreviewInfo
import io.fenteno.models.Select
import io.fenteno.ext.PLYConnection
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property is nullable and defaults to null, so a key that is missing from the JSON, or sent
 * as an explicit null, decodes to null instead of failing with a MissingFieldException. Callers
 * must therefore null-check every field, even id and root. A single-string color and a Colors
 * value are carried side by side, as are a portrait root and a landscape root, and nothing here
 * chooses between them. Being internal, the type is visible only inside its module, and the data
 * class generates equals, hashCode and copy over all fields.
 */
@Serializable
internal data class PresentationResponse(
    @SerialName("id") val id: String? = null,
    @SerialName("vendor_id") val vendorId: String? = null,
    @SerialName("background_color") val backgroundColor: String? = null,
    @SerialName("background_colors") val backgroundColors: Colors? = null,
    @SerialName("close_button_color") val closeButtonColor: String? = null,
    @SerialName("close_button_colors") val closeButtonColors: Colors? = null,
    @SerialName("default_plan_vendor_id") val defaultPlanVendorId: String? = null,
    @SerialName("default_presentation_vendor_id") val defaultPresentationVendorId: String? = null,
    @SerialName("is_close_button_visible") val isCloseButtonVisible: Boolean? = null,
    @SerialName("language") val language: String? = null,
    @SerialName("root_component") val root: Component? = null,
    @SerialName("root_component_landscape") val rootLandscape: Component? = null,
    @SerialName("preview") val preview: Boolean? = null,
    @SerialName("preview_info") val previewInfo: PreviewInfo? = null,
    @SerialName("version") val version: Int? = null,
    @SerialName("height") val height: Int? = null,
    @SerialName("campaign_id") val campaignId: String? = null,
    @SerialName("campaign_vendor_id") val campaignVendorId: String? = null,
    @SerialName("ab_test_id") val abTestId: String? = null,
    @SerialName("ab_test_variant_id") val abTestVariantId: String? = null,
    @SerialName("ab_test_variant_vendor_id") val abTestVariantVendorId: String? = null,
    @SerialName("ab_test_vendor_id") val abTestVendorId: String? = null,
    @SerialName("placement_id") val placementId: String? = null,
    @SerialName("placement_vendor_id") val placementVendorId: String? = null,
    @SerialName("audience_id") val audienceId: String? = null,
    @SerialName("audience_vendor_id") val audienceVendorId: String? = null,
    @SerialName("is_fallback") val isFallback: Boolean? = null,
    @SerialName("has_paywall") val hasPaywall: Boolean? = null,
    @SerialName("is_client") val isClient: Boolean? = null,
    @SerialName("content_id") val contentId: String? = null,
    @SerialName("plans") val plans: List<PLYPresentationPlan>? = null,
    @SerialName("metadata") val metadata: JsonObject? = null,
    @SerialName("header_button") val headerButton: HeaderButton? = null,
    @SerialName("back_button") val backButton: HeaderButton? = null,
    @SerialName("is_markdown_enabled") val isMarkdownEnabled: Boolean? = null,
    @SerialName("selects") val selects: List<Select>? = null,
    @SerialName("flow") val flow: Flow? = null,
    @SerialName("display_mode") val displayMode: PLYTransition? = null,
    @SerialName("connections") val connections: List<PLYConnection>? = null,
    @SerialName("assets_to_prefetch") val assetsToPrefetch: List<PLYAsset>? = null
)
