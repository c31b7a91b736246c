package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The flow a presentation is a step of, from backend JSON (`id`, `vendor_id`, `step_id`, and
 * `next_steps`: the action id of each open_flow_step of this step -> the presentation it opens).
 */
@Serializable
@Parcelize
data class Flow(
    val id: String? = null,
    @SerialName("vendor_id") val vendorId: String? = null,
    @SerialName("step_id") val stepId: String? = null,
    @SerialName("next_steps") val nextSteps: Map<String, String> = emptyMap(),
) : Parcelable
