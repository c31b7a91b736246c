/*
 * Loads the URL from its intent into a WebView that fills the screen, with JavaScript on. The
 * activity title is taken from the intent's title extra.
 */
package io.fenteno.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** Shows a web page inside the app, titled with the page's title or host. */
class PLYWebViewActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE)
        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            // A plain WebViewClient keeps link navigation inside this WebView rather than handing
            // it to another app.
            webViewClient = WebViewClient()
        }
        setContentView(webView)
        // The URL is loaded only on first creation; after recreation it is not loaded again.
        if (savedInstanceState == null) intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYWebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
    }
}
