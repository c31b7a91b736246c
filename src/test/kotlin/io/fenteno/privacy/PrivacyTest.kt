/*
 * Tests of the privacy manager: a set of disallowed data-processing purposes is given, and the
 * tests check the disallow flags derived from it, the data it clears, the headers sent to the
 * backend and its persistence. Each test starts the SDK with no purpose disallowed and every user
 * attribute cleared, and the After hook resets the set to empty. nextHeaders asks for a products
 * fetch and then reads the headers of the stub backend's latest request, so the header checks
 * reflect the privacy state at that moment.
 */
package io.fenteno.privacy

import io.fenteno.examples.SdkRun.useBackend
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.Fenteno
import io.fenteno.ext.FentenoUserAttribute
import io.fenteno.ext.PLYDataProcessingLegalBasis.ESSENTIAL
import io.fenteno.ext.PLYDataProcessingPurpose.AllNonEssentials
import io.fenteno.ext.PLYDataProcessingPurpose.Analytics
import io.fenteno.ext.PLYDataProcessingPurpose.Campaigns
import io.fenteno.ext.PLYDataProcessingPurpose.IdentifiedAnalytics
import io.fenteno.ext.PLYDataProcessingPurpose.Personalization
import io.fenteno.ext.PLYDataProcessingPurpose.ThirdPartyIntegrations
import io.fenteno.managers.PLYIntegrationManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.privacy.BuiltInAttribute.Consent
import io.fenteno.result
import io.fenteno.startSdk
import io.fenteno.userDataFile
import io.fenteno.userDataSaved
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    /**
     * Reads the manager from Fenteno on every access instead of keeping a copy.
     */
    private val privacy get() = Fenteno.privacyManager

    /**
     * Runs before each test: it starts the SDK, disallows nothing and clears all user attributes,
     * so no test sees another's attributes.
     */
    @Before
    fun start() {
        startSdk()
        privacy.setDataProcessingPurposes(emptySet())
        FentenoUserAttribute.clearAll().result()
    }

    /**
     * An empty set disallows nothing, as the last test checks.
     */
    @After
    fun allowAll() = privacy.setDataProcessingPurposes(emptySet())

    /** The headers the SDK sends with its next backend call. */
    private fun nextHeaders(): Map<String, String> {
        // runBlocking waits for the fetch, so the request has been sent before its headers are
        // read.
        runBlocking { PLYProductsManager.allProducts(fetch = true) }
        return useBackend().lastHeaders
    }

    @Test
    fun revokingPurposesClearsWhatTheyRestrictAndIsReloaded() {
        // The nickname is set without a legal basis and the account as ESSENTIAL, so the test can
        // see which of them a revocation clears.
        FentenoUserAttribute.set("nickname", "ada").result()
        FentenoUserAttribute.set("account", "pro", ESSENTIAL).result()
        PLYIntegrationManager.attributes["partner_id"] = "p-1"
        // campaign facts kept in user_data.json by an earlier run
        waitFor { userDataSaved() && userDataFile().readText().contains("account") }
        userDataFile().writeText("""{"campaigns":{"spring":"2024-03-01T00:00:00Z"}}""")
        runBlocking { PLYUserDataStorage.load() }
        // The reload read the campaign written into the file above.
        assertEquals(setOf("spring"), PLYUserDataStorage.getUserData().campaigns.keys)
        // Waits until a session timestamp exists, so that its clearing can be observed below.
        waitFor { PLYSessionManager.storage.currentAppSessionAt != null }

        // The given purposes are the ones disallowed; the flags below follow from this set.
        privacy.setDataProcessingPurposes(setOf(Personalization, Campaigns, ThirdPartyIntegrations))

        assertEquals(setOf(Personalization, Campaigns, ThirdPartyIntegrations), privacy.getPublicPurposes())
        assertTrue(privacy.disallowUserAttributes() && privacy.disallowCampaigns() && privacy.disallowThirdPartyIntegrations())
        // Placements and screens are also disallowed with this set, although neither is listed in
        // it.
        assertTrue(privacy.disallowPlacements() && privacy.disallowScreens())
        // Neither Analytics nor IdentifiedAnalytics is in the set, so analytics and identification
        // stay allowed.
        assertFalse(privacy.disallowAnalytics() || privacy.disallowIdentification())
        // OPTIONAL attributes go and are refused from now on; ESSENTIAL ones stay and can still be set
        assertEquals(mapOf("account" to "pro"), FentenoUserAttribute.all)
        // Setting an attribute without a legal basis is now refused, and result() is false.
        assertFalse(FentenoUserAttribute.set("nickname", "again").result())
        // An ESSENTIAL attribute can still be changed.
        assertTrue(FentenoUserAttribute.increment("logins", 1, ESSENTIAL).result())
        assertTrue(PLYIntegrationManager.attributes.isEmpty())
        assertTrue(PLYUserDataStorage.getUserData().campaigns.isEmpty())
        // the built-in attributes Personalization restricts are cleared through the session manager
        assertTrue(privacy.isAttributedDisabled(Consent.CURRENT_APP_SESSION_AT))
        assertNull(PLYSessionManager.storage.currentAppSessionAt)
        // The header lists the disallowed categories, comma-separated and in alphabetical order
        // here and in the next test.
        assertEquals("campaigns,placements,screens,user_attributes", nextHeaders()["x-privacy-disallowed"])

        // the choice is persisted: a new load() reads it back
        privacy._dataProcessingPurposes.clear()
        assertFalse(privacy.disallowUserAttributes())
        privacy.load()
        assertEquals(setOf(Personalization, Campaigns, ThirdPartyIntegrations), privacy.getPublicPurposes())
    }

    @Test
    fun disallowingAnalyticsAlsoDisallowsIdentifiedAnalytics() {
        // While identification is allowed, the vendor user id travels in its own header.
        PLYManager.storage.vendorUserId = "user-7"
        assertEquals("user-7", nextHeaders()["x-vendor-user-id"])

        privacy.setDataProcessingPurposes(setOf(Analytics))
        // Disallowing Analytics also adds IdentifiedAnalytics to the public purposes.
        assertEquals(setOf(Analytics, IdentifiedAnalytics), privacy.getPublicPurposes())
        assertTrue(privacy.disallowIdentification() && privacy.disallowPlacements())
        assertFalse(privacy.disallowUserAttributes())
        // Analytics alone does not restrict attributes, so setting the nickname succeeds.
        assertTrue(FentenoUserAttribute.set("nickname", "ada").result())
        val headers = nextHeaders()
        // Identification is now disallowed, so the vendor user id header is gone.
        assertNull(headers["x-vendor-user-id"])
        assertEquals("identification,placements,screens", headers["x-privacy-disallowed"])

        privacy.setDataProcessingPurposes(setOf(AllNonEssentials))
        // AllNonEssentials expands to the five specific purposes.
        assertEquals(setOf(Analytics, IdentifiedAnalytics, Campaigns, Personalization, ThirdPartyIntegrations), privacy.getPublicPurposes())
        // Personalization is now among them, so the nickname set above is cleared.
        assertTrue(FentenoUserAttribute.all.isEmpty())

        // a check on another thread never sees the set while it is cleared and refilled
        val setter = thread { repeat(2000) { privacy.setDataProcessingPurposes(setOf(Analytics)) } }
        var allowed = 0
        // Counts any read during the setter's loop in which analytics appeared allowed; it must
        // stay zero.
        while (setter.isAlive) if (!privacy.disallowAnalytics()) allowed++
        assertEquals(0, allowed)

        // nothing disallowed: everything allowed again, nothing cleared
        privacy.setDataProcessingPurposes(emptySet())
        // An empty set leaves no public purpose.
        assertTrue(privacy.getPublicPurposes().isEmpty())
        assertFalse(privacy.isAttributedDisabled(Consent.CURRENT_APP_SESSION_AT))
        // With identification allowed again, the vendor user id header comes back.
        assertNotNull(nextHeaders()["x-vendor-user-id"])
    }
}
