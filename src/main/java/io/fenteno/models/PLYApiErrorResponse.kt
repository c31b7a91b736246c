package io.fenteno.models

import io.fenteno.network.PLYJsonProvider
import kotlinx.serialization.Serializable

/** The backend's error body (`code`, `message`). */
@Serializable
data class PLYApiErrorResponse(
    val code: Int? = null,
    val message: String? = null,
) {
    fun format(): String = listOfNotNull(code?.let { "[$it]" }, message).joinToString(" ")

    companion object {
        /** The error in [body], or null when it is empty or not an error body. */
        fun parseError(body: String?): PLYApiErrorResponse? =
            body?.takeIf { it.isNotBlank() }
                ?.let { runCatching { PLYJsonProvider.json.decodeFromString(serializer(), it) }.getOrNull() }
                ?.takeIf { it.code != null || it.message != null }
    }
}
