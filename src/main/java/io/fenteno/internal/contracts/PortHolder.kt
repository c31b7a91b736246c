package io.fenteno.internal.contracts

import android.content.Context

/**
 * Holds the cross-cutting ports used by the internal SDK
 * (NetworkConfigurationPort, LoggerPort, StorageDependenciesPort) and the
 * Android application [Context]. Default values are fail-closed no-ops.
 */
object PortHolder {
    /**
     * Volatile makes a replaced port visible to other threads at once, but reading several ports
     * is still not atomic.
     */
    @Volatile var networkConfiguration: NetworkConfigurationPort = NetworkConfigurationPort.noOp
    @Volatile var loggerPort: LoggerPort = LoggerPort.NoOp

    /**
     * Before wiring, this default reports zero or false values and fail-closed privacy gates.
     */
    @Volatile var storageDependencies: StorageDependenciesPort = StorageDependenciesPort.NoOp

    /**
     * Application [Context] for storage init and any transport header
     * building that still needs a context.
     */
    @Volatile var context: Context? = null
}

/** Called when a port is used before it has been wired; currently does nothing. */
fun warnPortAccessedBeforeWiring(member: String) {
}
