/*
 * Wraps a ProxySelector, by default the system one. A missing delegate, or one that throws
 * IllegalArgumentException, yields a direct connection instead. A lazily created shared instance
 * is provided.
 */
package io.fenteno.network

import io.fenteno.internal.contracts.PortHolder
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.io.IOException

internal class SafeProxySelector(private val delegate: ProxySelector? = getDefault()) : ProxySelector() {

    /**
     * Failure reports go to the delegate and are dropped when there is none.
     */
    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        delegate?.connectFailed(uri, sa, ioe)
    }

    override fun select(uri: URI?): List<Proxy> {
        return try {
            delegate?.select(uri) ?: listOf(Proxy.NO_PROXY)
        } catch (e: IllegalArgumentException) {
            PortHolder.loggerPort.e("System proxy has invalid configuration (${e.message}), using direct connection")
            listOf(Proxy.NO_PROXY)
        }
    }

    companion object {
        val instance: SafeProxySelector by lazy {
            SafeProxySelector()
        }
    }
}
