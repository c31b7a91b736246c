package io.fenteno.internal.contracts

import android.content.Context

interface StorageDependenciesPort {
    /**
     * Before wiring, both counts read as zero.
     */
    val offeringMaxNumber: Int
    val numberOfAppSessions: Int

    /** Runs storage configuration. Returns whether it succeeded. */
    suspend fun configure(): Boolean

    /**
     * Distinct from configure(): this only reports state and runs nothing.
     */
    fun isConfigured(): Boolean

    /** Whether the storage has been initialized. */
    fun isInitialized(): Boolean

    /** Returns the application [Context], or null when none is available. */
    val safeContext: Context?

    /** Returns plan identifiers, optionally fetching them first. */
    suspend fun planIdentifiers(fetch: Boolean = false): List<PlanIdentifiers>

    /**
     * Source of truth for the privacy gates. The default implementation
     * returns the fail-closed gates used before the storage is wired in.
     */
    val privacyGates: PrivacyGates

    /**
     * Fail-closed default used before storage is wired in:
     * `isAttributedDisabled() = true`, `dataProcessingPurposes =
     * emptySet()`, every `disallow*()` returns `true`.
     */
    object NoOp : StorageDependenciesPort {
        /**
         * Always the same fail-closed object, so every gate stays closed until storage is wired.
         */
        override val privacyGates: PrivacyGates get() = FailClosedPrivacyGates
        /**
         * False tells callers configuration did not happen, so they should not go on as if storage
         * were ready.
         */
        override suspend fun configure(): Boolean {
            warnPortAccessedBeforeWiring("storageDependencies.configure")
            return false
        }

        override val numberOfAppSessions: Int
            get() {
                warnPortAccessedBeforeWiring("storageDependencies.numberOfAppSessions")
                return 0
            }

        override val offeringMaxNumber: Int
            get() {
                warnPortAccessedBeforeWiring("storageDependencies.offeringMaxNumber")
                return 0
            }

        override fun isConfigured(): Boolean {
            warnPortAccessedBeforeWiring("storageDependencies.isConfigured")
            return false
        }

        override fun isInitialized(): Boolean {
            warnPortAccessedBeforeWiring("storageDependencies.isInitialized")
            return false
        }

        override val safeContext: Context?
            get() {
                warnPortAccessedBeforeWiring("storageDependencies.getSafeContext")
                // Returns null instead of throwing, so callers of safeContext need their own
                // fallback.
                return null
            }

        /**
         * The fetch flag is ignored; nothing is fetched and the result is always empty.
         */
        override suspend fun planIdentifiers(fetch: Boolean): List<PlanIdentifiers> {
            warnPortAccessedBeforeWiring("storageDependencies.planIdentifiers")
            return emptyList()
        }
    }
}
