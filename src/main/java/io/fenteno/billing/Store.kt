package io.fenteno.billing

import io.fenteno.ext.StoreType

/** A store the SDK may sell through, given to `Fenteno.Builder.stores(..)`. */
data class Store(val type: StoreType = StoreType.GOOGLE_PLAY_STORE)
