package io.fenteno.ext

import kotlinx.serialization.Serializable

/** The backend's validation status of a (web checkout) receipt. */
@Serializable
enum class PLYReceiptStatus { PENDING, TRANSMITTING, VERIFYING, COMPLETED, FAILED }
