package io.fenteno.ext

import android.util.Log

/**
 * The SDK's logger: writes to logcat through [Log] when [logcatEnabled] is on and the message's level
 * is within [logLevel] (ERROR shows errors only, DEBUG shows everything).
 */
object PLYLogger {
    private const val TAG = "Fenteno"

    @Volatile var logLevel: LogLevel = LogLevel.ERROR
    @Volatile var logcatEnabled: Boolean = true

    fun d(message: String, throwable: Throwable? = null) = log(message, throwable, LogLevel.DEBUG)

    /** [sendToDiagnostic] is accepted for the logger port; there is no diagnostic upload. */
    fun i(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true) =
        internalLog(message, throwable, LogLevel.INFO, sendToDiagnostic)

    fun w(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true) =
        internalLog(message, throwable, LogLevel.WARN, sendToDiagnostic)

    fun e(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true) =
        internalLog(message, throwable, LogLevel.ERROR, sendToDiagnostic)

    fun log(message: String, throwable: Throwable? = null, logLevel: LogLevel = LogLevel.ERROR) =
        internalLog(message, throwable, logLevel)

    fun internalLog(message: String, throwable: Throwable? = null, logLevel: LogLevel = LogLevel.DEBUG, sendToDiagnostic: Boolean = true) {
        if (!logcatEnabled || logLevel.ordinal > this.logLevel.ordinal) return
        when (logLevel) {
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
            LogLevel.WARN -> Log.w(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
        }
    }
}
