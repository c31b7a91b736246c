package io.fenteno.managers

import io.fenteno.managers.PLYManager.bodyOrThrow
import io.fenteno.models.PLYProduct

/** The products and plans defined on the backend. */
internal object PLYProductsManager {

    /** The products, fetched from the backend when [fetch] is true or none were fetched yet. */
    suspend fun allProducts(fetch: Boolean): List<PLYProduct> {
        if (fetch || PLYManager.storage.products.isEmpty()) {
            PLYManager.storage.products = PLYManager.network { PLYManager.apiService.getProducts() }.bodyOrThrow()
        }
        return PLYManager.storage.products
    }
}
