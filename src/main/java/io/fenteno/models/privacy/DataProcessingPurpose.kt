/*
 * Defines a closed set of five consent purposes, each with a string name and the set of built-in
 * attributes it restricts. The name is the identity of a purpose: toString returns it, fromName
 * maps it back to the matching singleton, and DataProcessingPurposeSerializer writes and reads it
 * as a plain string. Analytics and Personalization list the same attributes, Campaigns lists four
 * campaign attributes, and the other two restrict none.
 */
package io.fenteno.models.privacy

import io.fenteno.models.privacy.BuiltInAttribute.Consent
import kotlinx.serialization.Serializable

/**
 * Represents a consent object for each data treatment
 *
 * - analytics
 * - identified-analytics
 * - campaigns
 * - personalization
 * - third-party-integration
 */
@Serializable(with = DataProcessingPurposeSerializer::class)
sealed class DataProcessingPurpose {
    /**
     * The lowercase, hyphenated value that fromName, toString and the serializer all match on, so
     * each object's name must stay distinct for lookups to return the right singleton.
     */
    abstract val name: String

    /**
     * The attributes restricted by this purpose
     */
    abstract val restrictedAttributes: Set<BuiltInAttribute>

    /**
     * Restricts 28 consent attributes covering sessions, display and dismiss counts, expired
     * subscription details and cumulated revenue.
     */
    object Analytics : DataProcessingPurpose() {
        override val name = "analytics"

        // The set is typed by its Consent elements; it can still override Set<BuiltInAttribute>
        // because Set is covariant.
        override val restrictedAttributes = setOf(
            Consent.CONSECUTIVE_DAYS_OPENED,
            Consent.CURRENT_APP_SESSION_AT,
            Consent.DISMISS_COUNT_BY_PLACEMENT,
            Consent.DISMISS_COUNT_BY_SCREEN,
            Consent.DISPLAY_COUNT_BY_PLACEMENT,
            Consent.DISPLAY_COUNT_BY_SCREEN,
            Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
            Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS,
            Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS,
            Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS,
            Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT,
            Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE,
            Consent.EXPIRED_SUBSCRIPTION_PLAN,
            Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER,
            Consent.EXPIRED_SUBSCRIPTION_STARTED_AT,
            Consent.LAST_APP_SESSION_AT,
            Consent.LAST_PLACEMENT_CONVERTED,
            Consent.LAST_PLACEMENT_DISPLAYED,
            Consent.LAST_PRESENTATION_CONVERTED,
            Consent.LAST_PRESENTATION_DISMISSED,
            Consent.LAST_PRESENTATION_DISMISSED_AT,
            Consent.LAST_PRESENTATION_DISPLAYED,
            Consent.LAST_PRESENTATION_DISPLAYED_AT,
            Consent.NUMBER_OF_PRESENTATION_DISMISSED,
            Consent.NUMBER_OF_PRESENTATIONS_DISPLAYED,
            Consent.PLACEMENT_LAST_DISPLAYED_AT,
            Consent.SCREEN_LAST_DISPLAYED_AT,
            Consent.USER_CUMULATED_REVENUES_IN_USD,
        )
    }

    object Campaigns : DataProcessingPurpose() {
        override val name = "campaigns"

        /**
         * Unlike the other purposes, the type is declared explicitly here, but the set still holds
         * only Consent entries.
         */
        override val restrictedAttributes: Set<BuiltInAttribute> = setOf(
            Consent.CAMPAIGNS_FIRST_DISPLAYED_AT,
            Consent.CAMPAIGNS_LAST_DISPLAYED_AT,
            Consent.CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER,
            Consent.NUMBER_OF_CAMPAIGNS_DISPLAYED,
        )
    }

    object Personalization : DataProcessingPurpose() {
        override val name = "personalization"

        /**
         * Holds the same 28 attributes as Analytics as a separate literal, so editing one list
         * does not change the other.
         */
        override val restrictedAttributes = setOf(
            Consent.CONSECUTIVE_DAYS_OPENED,
            Consent.CURRENT_APP_SESSION_AT,
            Consent.DISMISS_COUNT_BY_PLACEMENT,
            Consent.DISMISS_COUNT_BY_SCREEN,
            Consent.DISPLAY_COUNT_BY_PLACEMENT,
            Consent.DISPLAY_COUNT_BY_SCREEN,
            Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
            Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS,
            Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS,
            Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS,
            Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT,
            Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE,
            Consent.EXPIRED_SUBSCRIPTION_PLAN,
            Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER,
            Consent.EXPIRED_SUBSCRIPTION_STARTED_AT,
            Consent.LAST_APP_SESSION_AT,
            Consent.LAST_PLACEMENT_CONVERTED,
            Consent.LAST_PLACEMENT_DISPLAYED,
            Consent.LAST_PRESENTATION_CONVERTED,
            Consent.LAST_PRESENTATION_DISMISSED,
            Consent.LAST_PRESENTATION_DISMISSED_AT,
            Consent.LAST_PRESENTATION_DISPLAYED,
            Consent.LAST_PRESENTATION_DISPLAYED_AT,
            Consent.NUMBER_OF_PRESENTATION_DISMISSED,
            Consent.NUMBER_OF_PRESENTATIONS_DISPLAYED,
            Consent.PLACEMENT_LAST_DISPLAYED_AT,
            Consent.SCREEN_LAST_DISPLAYED_AT,
            Consent.USER_CUMULATED_REVENUES_IN_USD,
        )
    }

    object ThirdPartyIntegrations : DataProcessingPurpose() {
        /**
         * The wire value is the singular "third-party-integration", even though the object name is
         * plural.
         */
        override val name = "third-party-integration"

        /**
         * An empty set, so this purpose restricts no built-in attribute.
         */
        override val restrictedAttributes = emptySet<BuiltInAttribute>()
    }

    /**
     * Like ThirdPartyIntegrations, this purpose carries only a name and no restricted attributes.
     */
    object IdentifiedAnalytics : DataProcessingPurpose() {
        override val name = "identified-analytics"

        override val restrictedAttributes = emptySet<BuiltInAttribute>()
    }

    /**
     * Returning name makes string templates and logs show the wire value, for example "campaigns"
     * for Campaigns.
     */
    override fun toString(): String {
        return name
    }

    companion object {
        /**
         * The lookup is lenient and case-sensitive: any unmatched string falls back to Analytics
         * instead of failing. For example, fromName("Campaigns") returns Analytics, while the
         * serializer would throw for that input.
         */
        fun fromName(name: String) : DataProcessingPurpose {
            return when(name) {
                Analytics.name -> Analytics
                IdentifiedAnalytics.name -> IdentifiedAnalytics
                Campaigns.name -> Campaigns
                Personalization.name -> Personalization
                ThirdPartyIntegrations.name -> ThirdPartyIntegrations
                else -> Analytics
            }
        }
    }
}
