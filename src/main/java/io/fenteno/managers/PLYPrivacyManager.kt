/*
 * Keeps the set of data processing purposes whose presence turns features off, stores it in
 * private shared preferences, and answers each disallow check from a snapshot of it. load refills
 * the set from preferences, and setDataProcessingPurposes replaces it from public purposes. After
 * a replace, the set is saved and then stored data is purged: optional user attributes, campaigns,
 * integration attributes and session values for restricted built-in attributes. Reads and writes
 * that lock use the set's own monitor.
 */
package io.fenteno.managers

import android.content.Context
import android.content.SharedPreferences
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.toPLYDataProcessingPurpose
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose
import io.fenteno.storage.userData.PLYUserAttribute
import io.fenteno.storage.userData.PLYUserDataStorage

class PLYPrivacyManager(
    private val userDataStorage: PLYUserDataStorage
) {

    /**
     * In this class saveInPreferences reads it without locking, and it is called only from inside
     * the lock in setDataProcessingPurposes.
     */
    internal var _dataProcessingPurposes = mutableSetOf<DataProcessingPurpose>()

    /**
     * Resolved on first access and cached, even when null; if no context exists then, load and
     * saveInPreferences do nothing from then on.
     */
    internal val preferences: SharedPreferences? by lazy {
        PLYManager.getSafeContext()?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun disallowAnalytics() = getDataProcessingPurposes().contains(DataProcessingPurpose.Analytics)
    fun disallowCampaigns() = getDataProcessingPurposes().contains(DataProcessingPurpose.Campaigns)
    fun disallowIdentification() = getDataProcessingPurposes().contains(DataProcessingPurpose.IdentifiedAnalytics)
    /**
     * True when either Analytics or Personalization is present. For example, a set holding only
     * Personalization makes this and disallowScreens true while disallowAnalytics stays false.
     */
    fun disallowPlacements() = getDataProcessingPurposes().contains(DataProcessingPurpose.Analytics) || getDataProcessingPurposes().contains(DataProcessingPurpose.Personalization)
    fun disallowScreens() = getDataProcessingPurposes().contains(DataProcessingPurpose.Analytics) || getDataProcessingPurposes().contains(DataProcessingPurpose.Personalization)
    fun disallowThirdPartyIntegrations() = getDataProcessingPurposes().contains(DataProcessingPurpose.ThirdPartyIntegrations)
    fun disallowUserAttributes() = getDataProcessingPurposes().contains(DataProcessingPurpose.Personalization)

    fun getDataProcessingPurposes(): Set<DataProcessingPurpose> {
        // Returns a copy taken under the set's lock, so callers never see it half cleared and
        // refilled.
        return synchronized(_dataProcessingPurposes) { _dataProcessingPurposes.toSet() }
    }

    fun getPublicPurposes(): Set<PLYDataProcessingPurpose> {
        return getDataProcessingPurposes().map { it.toPLYDataProcessingPurpose() }.toSet()
    }

    /**
     * An attribute is disabled when any purpose in the snapshot lists it among its restricted
     * attributes, so an empty set disables nothing.
     */
    fun isAttributedDisabled(attribute: BuiltInAttribute): Boolean {
        val restrictedFromPurposes = getDataProcessingPurposes().flatMap { it.restrictedAttributes }
        return restrictedFromPurposes.contains(attribute)
    }

    /**
     * Clearing first means a missing context or missing key leaves an empty set, so nothing is
     * disallowed.
     */
    internal fun load() {
        synchronized(_dataProcessingPurposes) {
            println("Loading data processing purposes from preferences")
            _dataProcessingPurposes.clear()

            preferences?.run {
                getStringSet(KEY_DATA_PURPOSES, setOf())?.run {
                    // Unknown stored names are skipped
                    _dataProcessingPurposes.addAll(
                        mapNotNull { DataProcessingPurpose.fromName(it) }
                    )
                }
            }
        }
    }

    internal fun saveInPreferences() {
        preferences?.let {
            val editor = it.edit()
            editor.putStringSet(
                KEY_DATA_PURPOSES,
                _dataProcessingPurposes.map { purpose -> purpose.name }.toSet()
            )
            // Names are stored as the enum names that DataProcessingPurpose.fromName reads back in
            // load.
            editor.apply()
        }
    }

    fun setDataProcessingPurposes(purposes: Set<PLYDataProcessingPurpose>) {
        synchronized(_dataProcessingPurposes) {
            PLYLogger.internalLog("Setting data processing purposes: $purposes")
            _dataProcessingPurposes.clear()
            // One public purpose can expand to several internal ones, and repeats collapse in the
            // set.
            _dataProcessingPurposes.addAll(purposes.flatMap { it.dataProcessingPurposes })

            // Disallowing analytics also disallows identified analytics
            if (disallowAnalytics() && !disallowIdentification()) {
                _dataProcessingPurposes.add(DataProcessingPurpose.IdentifiedAnalytics)
            }

            saveInPreferences()

            // An empty set skips purging, so allowing everything again clears nothing and restores
            // nothing. This runs while still holding the lock, and each getter re-enters the same
            // monitor.
            if (getDataProcessingPurposes().isNotEmpty()) {
                updateUserAttributes()
                updateBuiltInAttributes()
            }
        }
    }

    internal fun updateBuiltInAttributes() {
        if (disallowCampaigns()) {
            userDataStorage.clearCampaigns()
        }

        if (disallowThirdPartyIntegrations()) {
            PLYIntegrationManager.attributes.clear()
        }

        // Passes the restricted attributes of every current purpose, repeats included.
        PLYSessionManager.clearForPrivacy(
            getDataProcessingPurposes().flatMap { it.restrictedAttributes }
        )
    }

    internal fun updateUserAttributes() {
        // Only attributes with an OPTIONAL legal basis are removed, and all others stay.
        if (disallowUserAttributes()) {
            userDataStorage.getUserData().userAttributes
                .filter { it.processingLegalBasis == PLYDataProcessingLegalBasis.OPTIONAL }
                .forEach {
                    userDataStorage.removeUserAttribute(it.key)
                }
        }
    }

    companion object {
        const val PREFERENCES_NAME = "io.fenteno.privacy.preferences"
        const val KEY_DATA_PURPOSES = "privacy_dataProcessingPurposes"
    }
}
