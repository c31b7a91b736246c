package io.fenteno.network

import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.network.dto.PresentationResponseWrapper
import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The SDK's backend, relative to the configured base URL. Who the caller is (api key, user ids,
 * language, session, store) travels in the headers set by [PLYApiClient].
 */
internal interface PLYApiRepository {

    @GET("configuration")
    suspend fun getConfiguration(): Response<PLYConfiguration>

    @GET("products")
    suspend fun getProducts(): Response<List<PLYProduct>>

    /** The presentation the backend picks for a placement; 404 for an unknown placement. */
    @GET("presentations/")
    suspend fun getPresentationForPlacement(
        @Query("placement_id") placementId: String,
        @Query("content_id") contentId: String? = null
    ): Response<PresentationResponseWrapper>

    @GET("presentations/{id}")
    suspend fun getPresentation(
        @Path("id") presentationId: String,
        @Query("content_id") contentId: String? = null
    ): Response<PresentationResponseWrapper>

    /** Each event is an object with at least `eventId` and `name`; the answer lists those not taken. */
    @POST("events")
    suspend fun sendEvents(@Body events: List<JsonObject>): Response<EventResponse>

    /** Creates a web checkout receipt; its id is the client reference id given to the provider. */
    @POST("web-checkout/{provider}/receipts")
    suspend fun verifyWebCheckout(
        @Path("provider") provider: String,
        @Body body: PLYWebCheckoutReceiptBody
    ): Response<PLYReceiptResponse>

    @GET("web-checkout/{provider}/receipts/{id}")
    suspend fun checkReceipt(
        @Path("id") receiptId: String,
        @Path("provider") provider: String
    ): Response<PLYReceiptResponse>

    /** Sends a store purchase for validation; the answer is the user's purchases after it. */
    @POST("purchases")
    suspend fun validatePurchase(@Body purchase: PLYPurchaseReceipt): Response<PLYPurchaseResponse>

    @GET("users/subscriptions")
    suspend fun getUserSubscriptions(): Response<PLYPurchaseResponse>
}
