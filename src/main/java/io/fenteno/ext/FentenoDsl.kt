package io.fenteno.ext

/** Marks the Fenteno { } configuration DSL so nested blocks cannot reach an outer receiver. */
@DslMarker
annotation class FentenoDsl
