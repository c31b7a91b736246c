package io.fenteno.internal.contracts

import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose

/**
 * Fail-closed [PrivacyGates] used by [StorageDependenciesPort.NoOp]
 * before real storage is wired in.
 *
 * Every gate disallows: attributes are disabled, identification,
 * campaigns, screens, placements and user attributes are blocked, and
 * the purpose set is empty.
 */
internal object FailClosedPrivacyGates : PrivacyGates {
    /**
     * True for every attribute, so each built-in attribute counts as disabled until real gates
     * replace this object.
     */
    override fun isAttributedDisabled(attribute: BuiltInAttribute): Boolean = true

    /**
     * No purpose is granted; any membership check against this set is false.
     */
    override val dataProcessingPurposes: Set<DataProcessingPurpose> = emptySet()

    /**
     * Each disallow check returns true, keeping its feature blocked.
     */
    override fun disallowIdentification(): Boolean = true

    override fun disallowCampaigns(): Boolean = true

    override fun disallowScreens(): Boolean = true

    override fun disallowPlacements(): Boolean = true

    override fun disallowUserAttributes(): Boolean = true
}
