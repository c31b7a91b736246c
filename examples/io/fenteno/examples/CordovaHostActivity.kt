package io.fenteno.examples

import android.os.Bundle
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.PluginResult

/**
 * The Cordova app that hosts the FentenoGoogle plugin: Cordova's own activity, configured by res/xml/config.xml
 * (which names the plugin as a feature). Its web view records each plugin result that Cordova sends to the page.
 */
class CordovaHostActivity : CordovaActivity() {
    val results = mutableListOf<Pair<String, PluginResult>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadUrl(launchUrl) // as Cordova's generated MainActivity does: creates the web view and its plugin manager
    }

    override fun makeWebView(): CordovaWebView = object : CordovaWebViewImpl(makeWebViewEngine()) {
        override fun sendPluginResult(result: PluginResult, callbackId: String) {
            results += callbackId to result
            super.sendPluginResult(result, callbackId)
        }
    }

    /** What a page's `cordova.exec(ok, fail, service, action, args)` does on the native side. */
    fun exec(service: String, action: String, argsJson: String): PluginResult {
        val callbackId = service + (results.size + 1)
        appView.pluginManager.exec(service, action, callbackId, argsJson)
        return results.last { it.first == callbackId }.second
    }
}
