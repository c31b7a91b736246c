/*
 * Connection data that can be read from JSON and passed between Android components as a
 * Parcelable.
 */
package io.fenteno.ext

import android.os.Parcelable
import io.fenteno.internal.presentation.models.Action
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key vendor_id fills id, and absent keys keep the defaults shown.
 */
@Serializable
@Parcelize
data class PLYConnection(
    @SerialName("vendor_id")
    val id: String? = null,
    @SerialName("default")
    val default: Boolean = false,
    val actions: List<Action> = listOf()
) : Parcelable
