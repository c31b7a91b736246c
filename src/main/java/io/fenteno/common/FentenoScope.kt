package io.fenteno.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The SDK's application-wide scope: background dispatcher, one failure never cancels the others. */
val fentenoScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + coroutinesExceptionHandler)
