/*
 * Stand-in for the Fenteno SDK's backend, for tests and local runs only (never shipped). It serves
 * exactly the endpoints of io.fenteno.network.PLYApiRepository on 127.0.0.1 and computes every
 * answer from its data folder (configuration.json, products.json, presentations/<name>.json) and from
 * what the SDK sent (events, web checkout receipts, validated purchases), kept in memory for the
 * life of the server. Web checkout receipts stay unpaid (VERIFYING) until test code calls
 * markReceiptPaid (or sets another status). Run: main(port = 8090, dataDir = stubs/backend/data).
 */
package io.fenteno.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

class StubBackend(private val dataDir: File) {

    /** A web checkout receipt created by the SDK; its [status] (a PLYReceiptStatus name) is changed only by test code. */
    class Receipt(val id: String, val provider: String, val user: String, val body: JsonObject, @Volatile var status: String)

    /** Every request as "METHOD /path?query", in arrival order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    /** Request headers of the last request (lower-case names). */
    @Volatile var lastHeaders: Map<String, String> = emptyMap()
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Test code only: events with these names are answered as not acknowledged (and not recorded). */
    val refusedEventNames: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val receipts: MutableMap<String, Receipt> = ConcurrentHashMap()
    /** Validated store purchases per user (vendor user id, else anonymous id). */
    val purchases: MutableMap<String, MutableList<JsonObject>> = ConcurrentHashMap()

    private var server: HttpServer? = null
    private val json = Json { prettyPrint = false }

    val url: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}/"

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Test code only: the status receipts are created with (a backend that finds the checkout already paid answers COMPLETED). */
    @Volatile var newReceiptStatus = "VERIFYING"

    /**
     * Test code only: the receipt's next check answers COMPLETED; with [planVendorId], the paid checkout
     * is recorded as a purchase of that plan for the receipt's user.
     */
    fun markReceiptPaid(clientReferenceId: String, planVendorId: String? = null) {
        val receipt = checkNotNull(receipts[clientReferenceId]) { "no receipt $clientReferenceId" }
        planVendorId?.let { vendorId ->
            val storeId = plans().first { it.second.str("vendor_id") == vendorId }.second.str("store_product_id")!!
            validatePurchase(receipt.user, buildJsonObject {
                put("product_id", storeId.substringBefore(':'))
                put("purchase_token", "web-checkout-${receipt.id}")
                put("state", "PURCHASED")
            })
        }
        receipt.status = "COMPLETED"
    }

    /** Test code only: the receipt's next check answers [status] (PENDING, TRANSMITTING, VERIFYING, FAILED). */
    fun setReceiptStatus(clientReferenceId: String, status: String) {
        checkNotNull(receipts[clientReferenceId]) { "no receipt $clientReferenceId" }.status = status
    }

    private class HttpError(val status: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            200 to route(exchange)
        } catch (e: HttpError) {
            e.status to error(e.status, e.message)
        } catch (e: Exception) {
            400 to error(400, "${e::class.simpleName}: ${e.message}")
        }
        val bytes = json.encodeToString(JsonElement.serializer(), answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(status: Int, message: String?) = buildJsonObject {
        put("code", status)
        put("message", message ?: "error")
    }

    private fun route(exchange: HttpExchange): JsonElement {
        val method = exchange.requestMethod
        val uri = exchange.requestURI
        requests += "$method ${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}"
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        lastHeaders = headers
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val body = exchange.requestBody.readBytes().decodeToString()
        if (headers["x-api-key"].isNullOrBlank()) throw HttpError(401, "Missing X-Api-Key")
        val user = headers["x-vendor-user-id"] ?: headers["x-anonymous-user-id"]
            ?: throw HttpError(401, "Missing user id")
        val path = uri.path.split('/').filter { it.isNotEmpty() }

        return when {
            method == "GET" && path == listOf("configuration") -> read("configuration.json")
            method == "GET" && path == listOf("products") -> read("products.json")
            method == "GET" && path == listOf("presentations") -> {
                val placement = query["placement_id"] ?: throw HttpError(400, "placement_id missing")
                val found = presentations().firstOrNull { p ->
                    p["placements"]?.jsonArray?.any { it.jsonPrimitive.content == placement } == true
                } ?: throw HttpError(404, "No presentation for placement $placement")
                presentationAnswer(found, placement, query["content_id"])
            }
            method == "GET" && path.size == 2 && path[0] == "presentations" -> {
                val found = presentations().firstOrNull { it.str("id") == path[1] || it.str("vendor_id") == path[1] }
                    ?: throw HttpError(404, "No presentation ${path[1]}")
                presentationAnswer(found, null, query["content_id"])
            }
            method == "POST" && path == listOf("events") -> receiveEvents(Json.parseToJsonElement(body).jsonArray)
            method == "POST" && path.size == 3 && path[0] == "web-checkout" && path[2] == "receipts" ->
                createReceipt(path[1], user, Json.parseToJsonElement(body).jsonObject)
            method == "GET" && path.size == 4 && path[0] == "web-checkout" && path[2] == "receipts" -> {
                val receipt = receipts[path[3]]?.takeIf { it.provider == path[1] && it.user == user }
                    ?: throw HttpError(404, "No receipt ${path[3]}")
                receiptAnswer(receipt)
            }
            method == "POST" && path == listOf("purchases") -> validatePurchase(user, Json.parseToJsonElement(body).jsonObject)
            method == "GET" && path == listOf("users", "subscriptions") -> purchasesOf(user)
            else -> throw HttpError(404, "No endpoint $method ${uri.path}")
        }
    }

    private fun read(name: String): JsonElement = Json.parseToJsonElement(File(dataDir, name).readText())

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun presentations(): List<JsonObject> =
        File(dataDir, "presentations").listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .sortedBy { it.name }.map { Json.parseToJsonElement(it.readText()).jsonObject }

    /**
     * The stub-only "placements" key is dropped, the placement and content asked for are echoed and
     * each of "plans" gets the store product id of its plan in products.json.
     */
    private fun presentationAnswer(presentation: JsonObject, placement: String?, contentId: String?): JsonObject {
        val out = presentation.toMutableMap().apply { remove("placements") }
        out["plans"]?.let { plans ->
            out["plans"] = JsonArray(plans.jsonArray.map { entry ->
                val vendorId = entry.jsonObject.str("plan_vendor_id")
                val plan = plans().firstOrNull { it.second.str("vendor_id") == vendorId }?.second
                JsonObject(entry.jsonObject + ("store_product_id" to (plan?.get("store_product_id") ?: JsonNull)))
            })
        }
        placement?.let {
            out["placement_id"] = JsonPrimitive(it)
            out["placement_vendor_id"] = JsonPrimitive(it)
        }
        contentId?.let { out["content_id"] = JsonPrimitive(it) }
        return JsonObject(mapOf("presentation" to JsonObject(out)))
    }

    /**
     * Events need an "eventId" and a "name"; those without a name, or with a name in
     * [refusedEventNames], are answered as not acknowledged.
     */
    private fun receiveEvents(sent: JsonArray): JsonObject {
        val refused = mutableListOf<JsonElement>()
        sent.forEach { element ->
            val event = element.jsonObject
            val id = event.str("eventId") ?: throw HttpError(400, "Event without eventId")
            if (event.str("name").isNullOrBlank() || event.str("name") in refusedEventNames) refused += buildJsonObject { put("eventId", id) }
            else events += event
        }
        return buildJsonObject {
            put("unacknowledged_events_count", refused.size)
            put("unacknowledged_events", JsonArray(refused))
        }
    }

    private fun createReceipt(provider: String, user: String, body: JsonObject): JsonObject {
        val supported = read("configuration.json").jsonObject["web_checkout_providers"]?.jsonArray
            ?.map { it.jsonPrimitive.content }.orEmpty()
        if (provider !in supported) throw HttpError(422, "Unsupported web checkout provider $provider")
        val receipt = Receipt(UUID.randomUUID().toString(), provider, user, body, newReceiptStatus)
        receipts[receipt.id] = receipt
        return receiptAnswer(receipt)
    }

    private fun receiptAnswer(receipt: Receipt): JsonObject = buildJsonObject {
        put("receipt", buildJsonObject {
            put("id", receipt.id)
            put("validation_status", receipt.status)
        })
        put("purchases", purchasesOf(receipt.user))
    }

    /**
     * Accepts a PURCHASED store purchase with a token for a product id that a plan of products.json
     * sells; a repeated token replaces its earlier record.
     */
    private fun validatePurchase(user: String, sent: JsonObject): JsonObject {
        val productId = sent.str("product_id") ?: throw HttpError(400, "product_id missing")
        val token = sent.str("purchase_token")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "purchase_token missing")
        if (sent.str("state") != "PURCHASED") throw HttpError(402, "Purchase $token is not paid (${sent.str("state")})")
        planFor(productId) ?: throw HttpError(404, "No plan sells $productId")
        val list = purchases.getOrPut(user) { CopyOnWriteArrayList() }
        list.removeAll { it.str("purchase_token") == token }
        list += JsonObject(sent + ("purchased_at" to JsonPrimitive(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())))
        return purchasesOf(user)
    }

    /** Every (product, plan) of products.json. */
    private fun plans(): List<Pair<JsonObject, JsonObject>> = read("products.json").jsonArray.flatMap { p ->
        p.jsonObject["plans"]?.jsonArray.orEmpty().map { p.jsonObject to it.jsonObject }
    }

    /** The plan sold by a store product id (a plan's store_product_id is "product" or "product:basePlan"). */
    private fun planFor(productId: String): Pair<JsonObject, JsonObject>? =
        plans().firstOrNull { it.second.str("store_product_id")?.substringBefore(':') == productId }

    /**
     * The user's validated purchases as PLYPurchaseResponse: a subscription is active for
     * "period_in_days" (stub-only plan key, default 30) after its purchase, then expired; a
     * non-consumable stays; a consumable is not listed. Durations and revenue are counted from
     * the purchases sent.
     */
    private fun purchasesOf(user: String): JsonObject {
        val now = Instant.now()
        val active = mutableListOf<JsonObject>()
        val nonConsumables = mutableListOf<JsonObject>()
        val expired = mutableListOf<JsonObject>()
        purchases[user].orEmpty().forEach { purchase ->
            val (product, plan) = planFor(purchase.str("product_id")!!) ?: return@forEach
            val type = plan.str("type")
            val purchasedAt = Instant.parse(purchase.str("purchased_at"))
            val end = purchasedAt.plus(Duration.ofDays(plan.str("period_in_days")?.toLong() ?: 30))
            val isActive = now.isBefore(end)
            val days = Duration.between(purchasedAt, now).toDays()
            val pricing = purchase["pricing_info"] as? JsonObject
            val entry = buildJsonObject {
                put("product", product)
                put("plan", plan)
                put("data", buildJsonObject {
                    put("offer_type", "NONE")
                    put("original_purchased_at", purchasedAt.toString())
                    if (type?.endsWith("SUBSCRIPTION") == true) {
                        put("subscription_status", if (isActive) "ACTIVE" else "EXPIRED")
                        if (isActive && type == "RENEWING_SUBSCRIPTION") put("next_renewal_at", end.toString())
                        put("subscription_duration_in_days", days)
                        put("subscription_duration_in_weeks", days / 7)
                        put("subscription_duration_in_months", days / 30)
                    }
                    put("cumulated_revenues_in_usd", (pricing?.str("price")?.toDouble() ?: 0.0) * (pricing?.str("quantity")?.toInt() ?: 1))
                })
            }
            when {
                type == "NON_CONSUMABLE" -> nonConsumables += entry
                type?.endsWith("SUBSCRIPTION") == true -> (if (isActive) active else expired) += entry
            }
        }
        return buildJsonObject {
            put("subscriptions", JsonArray(active))
            put("non_consumables", JsonArray(nonConsumables))
            put("expired_subscriptions", JsonArray(expired))
        }
    }
}

/** Starts the stub on 127.0.0.1:[port] (args[0], default 8090) with the data folder args[1]. */
fun main(args: Array<String>) {
    val backend = StubBackend(File(args.getOrElse(1) { "stubs/backend/data" }))
    backend.start(args.getOrNull(0)?.toInt() ?: 8090)
    println("Stub backend on ${backend.url} (data: ${File(args.getOrElse(1) { "stubs/backend/data" }).absolutePath})")
    CountDownLatch(1).await()
}
