/*
 * Runs the configuration block on a new FentenoBuilder, then starts Fenteno.
 */
package io.fenteno.ext

fun Fenteno(configure: FentenoBuilder.() -> Unit): Fenteno {
    return FentenoBuilder().apply(configure).start()
}
