/*
 * Answers privacy questions by delegating each check to PLYManager.privacyManager at call time.
 * Only isAttributedDisabled catches errors, so exceptions from the other gates propagate to the
 * caller.
 */
package io.fenteno.managers

import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose

/**
 * [PrivacyGates] backed by [PLYManager.privacyManager].
 * [isAttributedDisabled] fails closed: any error reports the attribute as disabled.
 */
internal object PLYManagerPrivacyGatesAdapter : PrivacyGates {
    override fun disallowIdentification(): Boolean =
        PLYManager.privacyManager.disallowIdentification()

    override fun disallowCampaigns(): Boolean =
        PLYManager.privacyManager.disallowCampaigns()

    override fun disallowPlacements(): Boolean =
        PLYManager.privacyManager.disallowPlacements()

    override fun disallowScreens(): Boolean =
        PLYManager.privacyManager.disallowScreens()

    override fun disallowUserAttributes(): Boolean =
        PLYManager.privacyManager.disallowUserAttributes()

    override fun isAttributedDisabled(attribute: BuiltInAttribute): Boolean =
        try {
            PLYManager.privacyManager.isAttributedDisabled(attribute)
        } catch (_: Throwable) {
            true
        }

    /**
     * This is a getter, so the set is fetched again on every read.
     */
    override val dataProcessingPurposes: Set<DataProcessingPurpose> get() =
        PLYManager.privacyManager.getDataProcessingPurposes()
}
