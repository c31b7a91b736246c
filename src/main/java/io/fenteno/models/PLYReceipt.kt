package io.fenteno.models

import io.fenteno.ext.PLYReceiptStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A web checkout receipt, from backend JSON (`id`, `validation_status`, `error_message`). */
@Serializable
data class PLYReceipt(
    val id: String,
    @SerialName("validation_status") val validationStatus: PLYReceiptStatus? = null,
    @SerialName("error_message") val errorMessage: String? = null,
)

/** The backend's answer about a web checkout receipt (`receipt`, and `purchases` once it completed). */
@Serializable
data class PLYReceiptResponse(
    val receipt: PLYReceipt? = null,
    val purchases: PLYPurchaseResponse? = null,
)
