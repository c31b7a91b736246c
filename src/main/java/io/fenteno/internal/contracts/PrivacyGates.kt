package io.fenteno.internal.contracts

import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose

/** The user's privacy choices as the internal SDK checks them; each disallow is true when blocked. */
interface PrivacyGates {
    /** The purposes the user has disallowed. */
    val dataProcessingPurposes: Set<DataProcessingPurpose>

    fun isAttributedDisabled(attribute: BuiltInAttribute): Boolean
    fun disallowIdentification(): Boolean
    fun disallowCampaigns(): Boolean
    fun disallowScreens(): Boolean
    fun disallowPlacements(): Boolean
    fun disallowUserAttributes(): Boolean
}
