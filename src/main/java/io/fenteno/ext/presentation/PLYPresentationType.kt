/*
 * Closed set of four presentation kinds that callers compare by identity.
 */
package io.fenteno.ext.presentation

enum class PLYPresentationType { NORMAL, FALLBACK, DEACTIVATED, CLIENT }
