/*
 * Logs the receiver string with a "Learn more" link, falling back to the raw url when building the
 * URI fails.
 */
package io.fenteno.ext

import io.fenteno.common.toUri
import io.fenteno.managers.PLYManager

fun String.toLog(url: String, logLevel: LogLevel) {
    val packageName = PLYManager.getSafeContext()?.packageName
    val uri = url.toUri("apid" to packageName, "pn" to "ANDROID")
    PLYLogger.log("$this\nLearn more at: ${uri ?: url}", logLevel = logLevel)
}
