package io.fenteno.ext.presentation

/** Factory returning the Prepared handle built from the given configuration block. */
fun PLYPresentation(block: PLYPresentationBase.Builder.() -> Unit): PLYPresentationBase.Prepared =
    PLYPresentationBase.builder().apply(block).build()
