package io.fenteno.storage.userData

import io.fenteno.ext.PLYDataProcessingLegalBasis
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Who set an attribute; kept with it in user_data.json. */
@Serializable
enum class PLYUserAttributeSource { CLIENT }

/**
 * One stored user attribute: its typed value, the legal basis it was given under and its source.
 */
@Serializable
data class PLYUserAttribute(
    val key: String,
    val value: PLYUserAttributeValue,
    val processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL,
    val source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT,
    val updatedAt: String? = null,
)

/**
 * Typed attribute value. Dates and instants are kept as ISO 8601 strings and read back as
 * [java.util.Date] and [java.time.Instant].
 */
@Serializable
sealed class PLYUserAttributeValue {
    @Serializable @SerialName("string") data class StringValue(val value: String) : PLYUserAttributeValue()
    @Serializable @SerialName("int") data class IntValue(val value: Int) : PLYUserAttributeValue()
    @Serializable @SerialName("float") data class FloatValue(val value: Float) : PLYUserAttributeValue()
    @Serializable @SerialName("boolean") data class BooleanValue(val value: Boolean) : PLYUserAttributeValue()
    @Serializable @SerialName("date") data class DateValue(val value: String) : PLYUserAttributeValue()
    @Serializable @SerialName("instant") data class InstantValue(val value: String) : PLYUserAttributeValue()
    @Serializable @SerialName("string_array") data class StringArrayValue(val value: List<String>) : PLYUserAttributeValue()
    @Serializable @SerialName("int_array") data class IntArrayValue(val value: List<Int>) : PLYUserAttributeValue()
    @Serializable @SerialName("float_array") data class FloatArrayValue(val value: List<Float>) : PLYUserAttributeValue()
    @Serializable @SerialName("boolean_array") data class BooleanArrayValue(val value: List<Boolean>) : PLYUserAttributeValue()
}
