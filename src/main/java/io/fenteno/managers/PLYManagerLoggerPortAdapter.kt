/*
 * Forwards every LoggerPort call unchanged to PLYLogger. Level filtering and diagnostic sending
 * therefore happen there.
 */
package io.fenteno.managers

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.contracts.LoggerPort

/**
 * [LoggerPort] backed by the [PLYLogger] singleton.
 */
internal object PLYManagerLoggerPortAdapter : LoggerPort {
    override fun internalLog(message: String, throwable: Throwable?, level: LogLevel, sendToDiagnostic: Boolean) =
        PLYLogger.internalLog(message, throwable, level, sendToDiagnostic)

    /**
     * This is the only method without a sendToDiagnostic flag, so any diagnostic behaviour for it
     * comes from PLYLogger.log itself.
     */
    override fun log(message: String, throwable: Throwable?, logLevel: LogLevel) =
        PLYLogger.log(message, throwable, logLevel)

    override fun i(message: String, throwable: Throwable?, sendToDiagnostic: Boolean) =
        PLYLogger.i(message, throwable, sendToDiagnostic)

    override fun w(message: String, throwable: Throwable?, sendToDiagnostic: Boolean) =
        PLYLogger.w(message, throwable, sendToDiagnostic)

    override fun e(message: String, throwable: Throwable?, sendToDiagnostic: Boolean) =
        PLYLogger.e(message, throwable, sendToDiagnostic)
}
