package io.fenteno.internal.contracts

import io.fenteno.ext.LogLevel

/**
 * Overrides cannot redeclare default values, so every implementation receives the defaults
 * declared here.
 */
interface LoggerPort {
    /**
     * Logs an informational message.
     *
     * `sendToDiagnostic` (default `true`) controls whether the call is also
     * forwarded to the diagnostic pipeline.
     */
    fun i(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true)

    /**
     * Logs a warning message, with an optional [throwable] carrying the
     * underlying cause. `sendToDiagnostic` behaves as on [i].
     */
    fun w(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true)

    /**
     * Logs an error message. `sendToDiagnostic` behaves as on [i].
     */
    fun e(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true)

    /**
     * Internal log at the given level, `LogLevel.DEBUG` by default.
     * `sendToDiagnostic` behaves as on [i].
     */
    fun internalLog(message: String, throwable: Throwable? = null, level: LogLevel = LogLevel.DEBUG, sendToDiagnostic: Boolean = true)

    /**
     * Level-routed log, `LogLevel.ERROR` by default.
     */
    fun log(message: String, throwable: Throwable? = null, logLevel: LogLevel = LogLevel.ERROR)

    /**
     * Exposes the internal no-op object through this public interface, so PortHolder defaults need
     * not name it directly.
     */
    companion object {
        /** No-op instance used by `PortHolder` defaults. */
        val NoOp: LoggerPort = NoOpLoggerPort
    }
}
