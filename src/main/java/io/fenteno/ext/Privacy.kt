/*
 * Maps each internal data processing purpose to its matching public single-purpose object.
 */
package io.fenteno.ext

import io.fenteno.models.privacy.DataProcessingPurpose

/**
 * As an expression without an else branch, the when must cover every subtype; AllNonEssentials is
 * never produced here.
 */
fun DataProcessingPurpose.toPLYDataProcessingPurpose() =
    when (this) {
        is DataProcessingPurpose.Analytics -> PLYDataProcessingPurpose.Analytics
        is DataProcessingPurpose.IdentifiedAnalytics -> PLYDataProcessingPurpose.IdentifiedAnalytics
        is DataProcessingPurpose.Campaigns -> PLYDataProcessingPurpose.Campaigns
        is DataProcessingPurpose.Personalization -> PLYDataProcessingPurpose.Personalization
        is DataProcessingPurpose.ThirdPartyIntegrations -> PLYDataProcessingPurpose.ThirdPartyIntegrations
    }
