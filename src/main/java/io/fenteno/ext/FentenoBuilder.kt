/*
 * Collects Fenteno settings through chainable setters that each return the same builder, then
 * start() copies them onto Fenteno.Builder and starts Fenteno. Setters may be called in any order,
 * and a repeated call overwrites the earlier value. start() needs a context. Without one it logs
 * an error, passes PLYError.Configuration to the onInitialized handler if there is one, and
 * returns Fenteno without building or starting it. With a context it calls build() first and only
 * then calls Fenteno.start with the handler.
 */
package io.fenteno.ext

import android.content.Context
import android.net.Uri
import io.fenteno.billing.Store
import io.fenteno.models.PLYError
import io.fenteno.views.presentation.PLYThemeMode

/**
 * Collects settings for the Fenteno { } block; nothing takes effect until start() runs.
 */
@FentenoDsl
class FentenoBuilder {
    private var apiKey: String? = null
    private var context: Context? = null
    private var runningMode: PLYRunningMode = PLYRunningMode.Observer
    /**
     * Only runningMode() sets this flag, so start() passes a running mode just when a caller chose
     * one. Otherwise the Observer value here is never forwarded, and the running mode is left to
     * Fenteno.Builder.
     */
    private var runningModeExplicitlySet = false
    private var userId: String? = null
    private var stores: List<Store> = emptyList()
    private var logLevel: LogLevel = LogLevel.ERROR
    private var logcatEnabled: Boolean = true
    private var allowDeeplink: Boolean = true
    private var allowCampaigns: Boolean = true
    private var automaticDeeplinkHandling: Boolean = true
    private var themeMode: PLYThemeMode? = null
    private var deeplinkUri: Uri? = null
    private var onInitialized: ((PLYError) -> Unit)? = null

    fun apiKey(apiKey: String): FentenoBuilder { this.apiKey = apiKey; return this }
    fun context(context: Context): FentenoBuilder { this.context = context; return this }
    fun runningMode(mode: PLYRunningMode): FentenoBuilder { this.runningMode = mode; runningModeExplicitlySet = true; return this }
    fun userId(id: String?): FentenoBuilder { this.userId = id; return this }
    fun stores(list: List<Store>): FentenoBuilder { this.stores = list; return this }
    fun logLevel(level: LogLevel): FentenoBuilder { this.logLevel = level; return this }
    fun logcatEnabled(enabled: Boolean): FentenoBuilder { this.logcatEnabled = enabled; return this }
    fun allowDeeplink(allow: Boolean): FentenoBuilder { this.allowDeeplink = allow; return this }
    fun allowCampaigns(allow: Boolean): FentenoBuilder { this.allowCampaigns = allow; return this }
    fun automaticDeeplinkHandling(enabled: Boolean): FentenoBuilder { this.automaticDeeplinkHandling = enabled; return this }
    fun themeMode(mode: PLYThemeMode): FentenoBuilder { this.themeMode = mode; return this }
    fun handleDeeplink(uri: Uri?): FentenoBuilder { this.deeplinkUri = uri; return this }
    fun onInitialized(handler: ((PLYError) -> Unit)?): FentenoBuilder { this.onInitialized = handler; return this }

    internal fun start(): Fenteno {
        val ctx = context ?: run {
            PLYLogger.e("Fenteno SDK cannot start: context is required. Call context(applicationContext) inside the Fenteno { } block.")
            onInitialized?.invoke(PLYError.Configuration)
            return Fenteno
        }
        // Theme mode is forwarded only when it is non-null, and running mode only when it was set
        // explicitly. A missing API key is passed as an empty string.
        Fenteno.Builder(ctx)
            .apiKey(apiKey ?: "")
            .userId(userId)
            .stores(stores)
            .logLevel(logLevel)
            .logcatEnabled(logcatEnabled)
            .allowDeeplink(allowDeeplink)
            .allowCampaigns(allowCampaigns)
            .automaticDeeplinkHandling(automaticDeeplinkHandling)
            .handleDeeplink(deeplinkUri)
            .apply { themeMode?.let { themeMode(it) } }
            .apply { if (runningModeExplicitlySet) runningMode(runningMode) }
            .build()

        Fenteno.start(onInitialized)
        return Fenteno
    }
}
