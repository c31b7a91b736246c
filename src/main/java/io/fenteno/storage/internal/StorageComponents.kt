package io.fenteno.storage.internal

import io.fenteno.models.PLYPlan
import io.fenteno.storage.PLYSessionStorage
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptions

/**
 * Hooks shared by the internal storage components. Each hook is `null`
 * until it is set.
 */
internal object StorageComponents {
    /** Resolves the plan for a plan id, or returns `null`. */
    @Volatile
    var planResolver: (suspend (String) -> PLYPlan?)? = null

    /** Returns the `PLYSessionStorage` instance to use. */
    @Volatile
    var sessionStorageProvider: (() -> PLYSessionStorage)? = null

    /** Returns the live `PLYStorage` instance, when one is available. */
    @Volatile
    var sharedStorageProvider: (() -> PLYStorage)? = null

    /** Hook invoked with the user's [PLYUserSubscriptions]. */
    @Volatile
    var subscriptionsReshaper: (suspend (PLYUserSubscriptions) -> Unit)? = null
}
