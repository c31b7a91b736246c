/*
 * Converts any throwable to a PLYError, wrapping others as Unknown.
 */
package io.fenteno.common

import io.fenteno.models.PLYError

internal fun Throwable.toPLYError(): PLYError {
    return this as? PLYError ?: PLYError.Unknown(
        IllegalStateException(this.message, this)
    )
}
