package io.fenteno.common

/** Leaves the annotated declaration out of test coverage reports. */
@Retention(AnnotationRetention.BINARY)
annotation class ExcludeGenerated
