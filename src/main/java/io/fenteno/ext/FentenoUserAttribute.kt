package io.fenteno.ext

import io.fenteno.common.fentenoScope
import io.fenteno.internal.util.toISO8601
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.time.Instant
import java.util.Date

/**
 * Writes run on fentenoScope through async and return a Deferred, while get and all read
 * storage directly on the caller's thread, so a read made before a write's Deferred completes may
 * not see that write.
 */
object FentenoUserAttribute {

    /**
     * Gets all the user attributes that have been set.
     * @return Map<String, Any> - the user attributes
     */
    val all get() = PLYUserDataStorage.userAttributes

    /**
     * Clears the user attribute with the given key.
     * @param [key] the key of the user attribute to clear
     * @return Deferred<Boolean> - true if the user attribute was cleared, false otherwise
     */
    fun clear(key: String): Deferred<Boolean> {
        return fentenoScope.async {
            // The removal is attributed to PLYUserAttributeSource.CLIENT, the source used for
            // calls through this object.
            PLYUserDataStorage.removeUserAttributeInternal(key, PLYUserAttributeSource.CLIENT)
        }
    }

    /**
     *  WARNING: Clears all the user attributes that have been set.
     *  The previous attributes are logged as a warning when they were cleared.
     *
     *  - Returns: `true` if the user attributes were cleared, `false` otherwise
     */
    fun clearAll(): Deferred<Boolean> {
        return fentenoScope.async {
            // Read before the clear call so the warning can list what was there; moving it after
            // the clear would read the state after clearing.
            val previousAttributes = all
            PLYUserDataStorage.clearUserAttributesInternal().also {
                // The warning is logged only when the clear reports success; a failed clear logs
                // nothing and the Deferred yields false.
                if (it) {
                    "Clearing all user attributes: $previousAttributes".toLog("https://links.example/su/paB7N7yI", LogLevel.WARN)
                }
            }
        }
    }

    /**
     * Decrements the user attribute with the given key by the given value.
     * @param [key] the key of the user attribute to decrement
     * @param [value] the value to decrement the user attribute by, defaults to 1
     * @return Deferred<Boolean> - true if the user attribute was decremented, false otherwise
     */
    fun decrement(
        key: String,
        value: Int = 1,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            // The amount and legal basis go through unchanged; with the defaults, one call lowers
            // the value by 1 under OPTIONAL.
            PLYUserDataStorage.decrementUserAttributeInternal(key, value, processingLegalBasis)
        }
    }

    /**
     * Gets the user attribute with the given key.
     * @param [key] the key of the user attribute to get
     */
    operator fun get(key: String): Any? {
        // Reads synchronously, outside fentenoScope, so it does not wait for writes still
        // pending from set, increment, decrement or clear.
        return PLYUserDataStorage.getUserAttribute(key)
    }

    /**
     * Increments the user attribute with the given key by the given value.
     * @param [key] the key of the user attribute to increment
     * @param [value] the value to increment the user attribute by, defaults to 1
     * @return Deferred<Boolean> - true if the user attribute was incremented, false otherwise
     */
    fun increment(
        key: String,
        value: Int = 1,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            // The amount and legal basis go through unchanged; with the defaults, one call raises
            // the value by 1 under OPTIONAL.
            PLYUserDataStorage.incrementUserAttributeInternal(key, value, processingLegalBasis)
        }
    }

    /**
     * Sets the user attribute with the given key to the given value.
     * @param [key] the key of the user attribute to set
     * @param [value] the value to set the user attribute to
     * @return Deferred<Boolean> - true if the user attribute was set, false otherwise
     */
    fun set(
        key: String,
        value: String,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            // The value is wrapped inside the coroutine, so wrapping and storing both happen on
            // fentenoScope, not on the caller's thread.
            PLYUserAttributeValue.StringValue(value).let {
                PLYUserDataStorage.setUserAttributeInternal(key, it, processingLegalBasis)
            }
        }
    }

    /**
     * Sets the user attributes with the given key-value pairs.
     * @param [map] the key-value pairs of the user attributes to set
     * @return Deferred<Boolean> - true if the user attributes were set, false otherwise
     */
    fun setMultiple(
        map: Map<String, Any>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            // The whole map is handed over in one call, so the result is a single Boolean for the
            // batch, not one per key.
            PLYUserDataStorage.setUserAttributesInternal(map, processingLegalBasis)
        }
    }

    /**
     * Sets the user attribute with the given key to the given value.
     * @param [key] the key of the user attribute to set
     * @param [value] the value to set the user attribute to
     * @return Deferred<Boolean> - true if the user attribute was set, false otherwise
     */
    fun set(
        key: String,
        value: Int,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserAttributeValue.IntValue(value).let {
                PLYUserDataStorage.setUserAttributeInternal(key, it, processingLegalBasis)
            }
        }
    }

    /**
     * Sets the user attribute with the given key to the given value.
     * @param [key] the key of the user attribute to set
     * @param [value] the value to set the user attribute to
     * @return Deferred<Boolean> - true if the user attribute was set, false otherwise
     */
    fun set(
        key: String,
        value: Float,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserAttributeValue.FloatValue(value).let {
                PLYUserDataStorage.setUserAttributeInternal(key, it, processingLegalBasis)
            }
        }
    }

    /**
     * Sets the user attribute with the given key to the given value.
     * @param [key] the key of the user attribute to set
     * @param [value] the value to set the user attribute to
     * @return Deferred<Boolean> - true if the user attribute was set, false otherwise
     */
    fun set(
        key: String,
        value: Boolean,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserAttributeValue.BooleanValue(value).let {
                PLYUserDataStorage.setUserAttributeInternal(key, it, processingLegalBasis)
            }
        }
    }

    /**
     * Sets the user attribute with the given key to the given value.
     * @param [key] the key of the user attribute to set
     * @param [value] the value to set the user attribute to
     * @return Deferred<Boolean> - true if the user attribute was set, false otherwise
     */
    fun set(
        key: String,
        value: Date,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            // A Date is stored as an ISO 8601 string from DateUtils, as a DateValue, which keeps
            // it distinct from the InstantValue built from an Instant.
            PLYUserAttributeValue.DateValue(value.toISO8601()).let {
                PLYUserDataStorage.setUserAttributeInternal(key, it, processingLegalBasis)
            }
        }
    }

    /**
     * Sets the user attribute with the given key to the given value.
     * @param [key] the key of the user attribute to set
     * @param [value] the value to set the user attribute to
     * @return Deferred<Boolean> - true if the user attribute was set, false otherwise
     */
    fun set(
        key: String,
        value: Instant,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            // Instant.toString gives ISO 8601 in UTC with a trailing Z, and shows fractional
            // seconds only when they are non-zero.
            PLYUserAttributeValue.InstantValue(value.toString()).let {
                PLYUserDataStorage.setUserAttributeInternal(key, it, processingLegalBasis)
            }
        }
    }

    /**
     * Sets the user attribute with the given key to the given value.
     * @param [key] the key of the user attribute to set
     * @param [values] the value to set the user attribute to
     * @return Deferred<Boolean> - true if the user attribute was set, false otherwise
     */
    fun set(
        key: String,
        values: Array<String>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            // toList copies the array, but only when the coroutine runs, so changes the caller
            // makes to the array before then can still reach the stored value.
            PLYUserAttributeValue.StringArrayValue(values.toList()).let {
                PLYUserDataStorage.setUserAttributeInternal(key, it, processingLegalBasis)
            }
        }
    }

    /**
     * Sets the user attribute with the given key to the given value.
     * @param [key] the key of the user attribute to set
     * @param [values] the value to set the user attribute to
     * @return Deferred<Boolean> - true if the user attribute was set, false otherwise
     */
    fun set(
        key: String,
        values: Array<Int>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            // The array is copied into a list when the coroutine runs, not when set is called.
            PLYUserAttributeValue.IntArrayValue(values.toList()).let {
                PLYUserDataStorage.setUserAttributeInternal(key, it, processingLegalBasis)
            }
        }
    }

    /**
     * Sets the user attribute with the given key to the given value.
     * @param [key] the key of the user attribute to set
     * @param [values] the value to set the user attribute to
     * @return Deferred<Boolean> - true if the user attribute was set, false otherwise
     */
    fun set(
        key: String,
        values: Array<Float>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            // The array is copied into a list when the coroutine runs, not when set is called.
            PLYUserAttributeValue.FloatArrayValue(values.toList()).let {
                PLYUserDataStorage.setUserAttributeInternal(key, it, processingLegalBasis)
            }
        }
    }

    /**
     * Sets the user attribute with the given key to the given value.
     * @param [key] the key of the user attribute to set
     * @param [values] the value to set the user attribute to
     * @return Deferred<Boolean> - true if the user attribute was set, false otherwise
     */
    fun set(
        key: String,
        values: Array<Boolean>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            // The array is copied into a list when the coroutine runs, not when set is called.
            PLYUserAttributeValue.BooleanArrayValue(values.toList()).let {
                PLYUserDataStorage.setUserAttributeInternal(key, it, processingLegalBasis)
            }
        }
    }
}
