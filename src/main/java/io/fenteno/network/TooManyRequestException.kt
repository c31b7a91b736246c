package io.fenteno.network

import java.io.IOException

/**
 * Thrown by [NetworkLimitationInterceptor] for a repeated call inside the threshold. An IOException,
 * so OkHttp hands it to the call's caller instead of its dispatcher thread.
 */
internal class TooManyRequestException(message: String) : IOException(message)
