package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A product and its plans, from backend JSON (`id`, `vendor_id`, `name`, `icon`, `plans`). */
@Serializable
data class PLYProduct(
    val id: String? = null,
    @SerialName("vendor_id") val vendorId: String? = null,
    val name: String? = null,
    val icon: PLYAsset? = null,
    val plans: List<PLYPlan> = emptyList(),
)
