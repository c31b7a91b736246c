/*
 * Carries optional identifiers for A/B test, presentation, placement, campaign, flow, step,
 * content and audience as a kotlinx-serializable body, each written under the snake_case key its
 * SerialName gives.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a body can be built from only the identifiers a caller has.
 */
@Serializable
internal data class PLYWebCheckoutReceiptBody(
    @SerialName("ab_test_id") val abTestId: String? = null,
    @SerialName("ab_test_variant_id") val abTestVariantId: String? = null,
    @SerialName("presentation_id") val presentationId: String? = null,
    @SerialName("placement_id") val placementId: String? = null,
    @SerialName("campaign_id") val campaignId: String? = null,
    @SerialName("flow_id") val flowId: String? = null,
    @SerialName("step_id") val stepId: String? = null,
    @SerialName("content_id") val contentId: String? = null,
    @SerialName("audience_id") val audienceId: String? = null
)
