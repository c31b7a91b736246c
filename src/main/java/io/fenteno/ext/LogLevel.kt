package io.fenteno.ext

/** Log levels from the least to the most verbose; a level shows itself and every level before it. */
enum class LogLevel { ERROR, WARN, INFO, DEBUG }
