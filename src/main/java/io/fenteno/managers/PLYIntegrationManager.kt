package io.fenteno.managers

import java.util.concurrent.ConcurrentHashMap

/** Attributes shared with third-party integrations; cleared when the user disallows them. */
internal object PLYIntegrationManager {
    val attributes = ConcurrentHashMap<String, String>()
}
