/*
 * Throttles repeated OkHttp calls to configuration, presentation and user-transfer URLs. A request
 * whose URL equals the last recorded restricted one, arriving within the threshold and without a
 * no-cache header, raises TooManyRequestException. The last URL and time live in the companion, so
 * all instances share them.
 */
package io.fenteno.network

import io.fenteno.common.ExcludeGenerated
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import okhttp3.Interceptor
import okhttp3.Response

@ExcludeGenerated
internal class NetworkLimitationInterceptor : Interceptor {

    private var limitationThreshold: Double = DEFAULT_REQUEST_THRESHOLD

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()

        // The threshold loads lazily from configuration, and each call rereads it while it still
        // equals the 1.0 default.
        if (limitationThreshold == DEFAULT_REQUEST_THRESHOLD) {
            limitationThreshold = PLYManager.configuration.requestLimitationThreshold
        }

        if (blockRequest(chain)) {
            // Only restricted URLs are ever recorded, so a blocked URL always matches one of them;
            // its path is shown with the slashes removed.
            val limitedUrl = urlWithRestriction(url)?.replace("/","")
            PLYLogger.internalLog("Too many calls on $limitedUrl", null, LogLevel.ERROR)
            throw TooManyRequestException("Too many calls on $limitedUrl")
        } else if (urlWithRestriction(url) != null) {
            // A blocked request is not recorded, so the window counts from the last allowed call.
            lastRequest = Pair(url, System.currentTimeMillis())
        }

        return chain.proceed(request.newBuilder().build())
    }

    private fun blockRequest(chain: Interceptor.Chain): Boolean {
        chain.request().apply {
            val cacheControl = header("Cache-Control")
            // Example: with a threshold of 1000 and the same URL 400 ms after it was recorded, 400
            // < 1000, so the call is blocked.
            return !(cacheControl != null && cacheControl.contains("no-cache"))
                    && url.toString() == lastRequest?.first
                    && System.currentTimeMillis() - (lastRequest?.second ?: 0L) < limitationThreshold
        }
    }

    private fun urlWithRestriction(url: String): String? {
        val limitUrls = listOf("configuration", "/presentations/", "users/transfers")
        for (limitUrl in limitUrls) {
            if (url.contains(limitUrl, true)) return limitUrl
        }
        return null
    }

    companion object {
        var lastRequest: Pair<String, Long>? = null

        const val DEFAULT_REQUEST_THRESHOLD = 1.0
    }
}
