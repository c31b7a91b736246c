/*
 * Converts each purpose to and from a bare JSON string that holds its name, so a set encodes as
 * ["analytics","campaigns"]. Encoding picks the name by subtype. Decoding is strict and rejects
 * unknown strings, unlike the lenient fallback in DataProcessingPurpose.fromName.
 */
package io.fenteno.models.privacy

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DataProcessingPurposeSerializer: KSerializer<DataProcessingPurpose> {
    /**
     * A primitive string descriptor makes formats treat a purpose as a single string value, not as
     * an object with fields.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("DataProcessingPurpose", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): DataProcessingPurpose {
        val value = decoder.decodeString()

        // Matching is exact and case-sensitive; any other string, including an empty one, throws
        // SerializationException so decoding fails instead of defaulting.
        return when(value) {
            DataProcessingPurpose.Analytics.name -> DataProcessingPurpose.Analytics
            DataProcessingPurpose.IdentifiedAnalytics.name -> DataProcessingPurpose.IdentifiedAnalytics
            DataProcessingPurpose.ThirdPartyIntegrations.name -> DataProcessingPurpose.ThirdPartyIntegrations
            DataProcessingPurpose.Personalization.name -> DataProcessingPurpose.Personalization
            DataProcessingPurpose.Campaigns.name -> DataProcessingPurpose.Campaigns
            else -> throw SerializationException("Unknown DataProcessingPurpose: $value")
        }
    }

    override fun serialize(encoder: Encoder, value: DataProcessingPurpose) {
        // The when over the sealed class needs no else branch. A new subclass stops compilation
        // here until it gets a branch, but deserialize needs its new case added by hand.
        encoder.encodeString(
            when (value) {
                is DataProcessingPurpose.Analytics -> DataProcessingPurpose.Analytics.name
                is DataProcessingPurpose.IdentifiedAnalytics -> DataProcessingPurpose.IdentifiedAnalytics.name
                is DataProcessingPurpose.Campaigns -> DataProcessingPurpose.Campaigns.name
                is DataProcessingPurpose.Personalization -> DataProcessingPurpose.Personalization.name
                is DataProcessingPurpose.ThirdPartyIntegrations -> DataProcessingPurpose.ThirdPartyIntegrations.name
            }
        )
    }
}
