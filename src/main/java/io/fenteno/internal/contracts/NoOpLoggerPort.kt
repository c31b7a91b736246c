/*
 * Stands in for the logger until a real one is set on PortHolder. Each method ignores its message,
 * throwable and flags, and passes only its own member name to warnPortAccessedBeforeWiring, whose
 * body is empty, so nothing is logged.
 */
package io.fenteno.internal.contracts

import io.fenteno.ext.LogLevel

/**
 * No-op [LoggerPort] used by `PortHolder` defaults until a real logger
 * is wired in.
 */
internal object NoOpLoggerPort : LoggerPort {
    /**
     * Default argument values come from LoggerPort, because Kotlin overrides cannot restate them.
     */
    override fun i(message: String, throwable: Throwable?, sendToDiagnostic: Boolean) {
        warnPortAccessedBeforeWiring("LoggerPort.i")
    }

    override fun w(message: String, throwable: Throwable?, sendToDiagnostic: Boolean) {
        warnPortAccessedBeforeWiring("LoggerPort.w")
    }

    override fun e(message: String, throwable: Throwable?, sendToDiagnostic: Boolean) {
        warnPortAccessedBeforeWiring("LoggerPort.e")
    }

    override fun internalLog(message: String, throwable: Throwable?, level: LogLevel, sendToDiagnostic: Boolean) {
        warnPortAccessedBeforeWiring("LoggerPort.internalLog")
    }

    override fun log(message: String, throwable: Throwable?, logLevel: LogLevel) {
        warnPortAccessedBeforeWiring("LoggerPort.log")
    }
}
