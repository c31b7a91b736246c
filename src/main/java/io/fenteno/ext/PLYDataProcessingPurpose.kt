package io.fenteno.ext

import io.fenteno.models.privacy.DataProcessingPurpose

/**
 * Each object carries the internal purposes it stands for: one apiece, except AllNonEssentials,
 * which expands to all five at once.
 */
sealed class PLYDataProcessingPurpose(
    internal val dataProcessingPurposes: Set<DataProcessingPurpose> = emptySet()
) {
    /**
     * Prints the object name, such as "Campaigns", and falls back to the default form when
     * simpleName is null, as for anonymous classes.
     */
    override fun toString(): String {
        return this::class.simpleName ?: super.toString()
    }

    /**
     * Data usage for the sole purpose of measuring and analyzing how consumers use relevant features within the app
     */
    object IdentifiedAnalytics : PLYDataProcessingPurpose(setOf(
        DataProcessingPurpose.IdentifiedAnalytics
    ))

    /**
     * Data usage for advertisements that are based on a consumer's activity within the app and promotions that are targeted towards new users
     */
    object Campaigns : PLYDataProcessingPurpose(setOf(
        DataProcessingPurpose.Campaigns
    ))

    /**
     * Data usage for delivering customized, personalized content and product recommendations across surfaces
     */
    object Personalization : PLYDataProcessingPurpose(setOf(
        DataProcessingPurpose.Personalization
    ))

    /**
     * Data used in third-party SDKs and services integrated in the app
     */
    object ThirdPartyIntegrations : PLYDataProcessingPurpose(setOf(
        DataProcessingPurpose.ThirdPartyIntegrations
    ))

    /**
     * Data usage for the sole purpose of analysis, measurement, optimization, and improvement of the service, content and user experience, which cannot be linked to consumer
     */
    object Analytics : PLYDataProcessingPurpose(setOf(
        DataProcessingPurpose.Analytics
    ))

    /**
     * Sets all non essentials while using set(dataProcessingPurposes)
     */
    object AllNonEssentials : PLYDataProcessingPurpose(setOf(
        DataProcessingPurpose.IdentifiedAnalytics,
        DataProcessingPurpose.Campaigns,
        DataProcessingPurpose.Personalization,
        DataProcessingPurpose.ThirdPartyIntegrations,
        DataProcessingPurpose.Analytics
    ))
}
