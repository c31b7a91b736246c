package io.fenteno.network

import android.content.pm.PackageManager
import io.fenteno.ext.Fenteno
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.managers.PLYManager
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the [PLYApiRepository] for a backend base URL. Its OkHttp client resolves proxies through
 * [SafeProxySelector], refuses rapid repeats through [NetworkLimitationInterceptor] and adds the
 * caller's headers to every request.
 */
internal object PLYApiClient {

    /**
     * The backend's base URL: set here, or else read from the app manifest's meta-data
     * `io.fenteno.backend_url`; there is no built-in host.
     */
    @Volatile
    var baseUrl: String = ""
        get() = field.ifBlank {
            PortHolder.context?.let { it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA).metaData?.getString("io.fenteno.backend_url") }.orEmpty()
        }

    fun create(baseUrl: String): PLYApiRepository {
        require(baseUrl.isNotBlank()) { "No backend base URL set" }
        val client = OkHttpClient.Builder()
            .proxySelector(SafeProxySelector.instance)
            .addInterceptor(headersInterceptor)
            .addInterceptor(NetworkLimitationInterceptor())
            .build()
        return Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(PLYJsonProvider.json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(PLYApiRepository::class.java)
    }

    /**
     * Values come from [Fenteno], the storage and [PortHolder.networkConfiguration] at send time. A
     * value that cannot be read (part not started yet) is left out: an interceptor must not throw
     * anything but an IOException. Control characters are dropped so an app-given id cannot split a
     * header; the vendor user id is left out while the privacy choices disallow identification.
     */
    private val headersInterceptor = Interceptor { chain ->
        val network = PortHolder.networkConfiguration
        val gates = network.privacyGates
        val headers = chain.request().headers.newBuilder()
        fun put(name: String, value: () -> Any?) {
            runCatching(value).getOrNull()?.toString()?.filter { it >= ' ' }?.let { headers.addUnsafeNonAscii(name, it) }
        }
        put("X-Api-Key") { Fenteno.apiKey }
        put("X-Anonymous-User-Id") { Fenteno.anonymousUserId }
        put("X-Vendor-User-Id") { PLYManager.storage.vendorUserId.takeUnless { gates.disallowIdentification() } }
        put("Accept-Language") { network.language.toLanguageTag() }
        put("X-Session-Id") { network.sessionId }
        put("X-Store") { network.storeKind?.name ?: network.storeName }
        put("X-Default-Dismiss-Handler") { network.hasDefaultCallbackDismissHandler }
        put("X-Intercepted-Actions") { network.interceptedActionNames.joinToString(",") }
        put("X-Privacy-Disallowed") {
            listOfNotNull(
                "identification".takeIf { gates.disallowIdentification() },
                "campaigns".takeIf { gates.disallowCampaigns() },
                "placements".takeIf { gates.disallowPlacements() },
                "screens".takeIf { gates.disallowScreens() },
                "user_attributes".takeIf { gates.disallowUserAttributes() }
            ).joinToString(",")
        }
        chain.proceed(chain.request().newBuilder().headers(headers.build()).build())
    }
}
