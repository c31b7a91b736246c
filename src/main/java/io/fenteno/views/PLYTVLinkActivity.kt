/*
 * Shows the title and URL from its intent, centred in a vertical layout built in code, so the user
 * can open the link on another device. newIntent fills the two extras that onCreate reads.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** On TV there is no browser: the link is shown for the user to open on another device. */
class PLYTVLinkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // 48 dp converted to pixels, so the margin keeps the same physical size at any screen
            // density.
            val padding = px(48).toInt()
            setPadding(padding, padding, padding, padding)
        }
        // A missing extra gives null, which shows as empty text.
        layout.addView(TextView(this).apply { text = intent.getStringExtra(EXTRA_TITLE); textSize = 28f })
        layout.addView(TextView(this).apply { text = intent.getStringExtra(EXTRA_URL); textSize = 20f })
        setContentView(layout)
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        /**
         * Uses the same extra keys that onCreate reads, so an intent built any other way shows
         * empty text.
         */
        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYTVLinkActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
    }
}
