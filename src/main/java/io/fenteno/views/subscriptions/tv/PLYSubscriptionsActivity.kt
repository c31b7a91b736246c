/*
 * Builds the TV subscription screen in code on a bare FrameLayout, and the screen extra set by
 * newIntent picks between the cancel text and the detail fragment. The cancel path is synchronous
 * and ends onCreate early. The detail path runs in lifecycleScope: it first fills
 * PLYSubscriptionsController from Fenteno.userSubscriptions() when it holds nothing, then swaps in
 * PLYSubscriptionDetailTvFragment, or finishes the activity when no subscription can be had.
 */
package io.fenteno.views.subscriptions.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import io.fenteno.R
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.views.px
import io.fenteno.views.subscriptions.PLYSubscriptionsController
import kotlinx.coroutines.launch

/**
 * The TV subscription screens: [SCREEN_DETAIL] shows the user's subscription and its plan
 * options, [SCREEN_CANCEL] tells where to cancel it (the store's subscription page).
 */
class PLYSubscriptionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container id lets the fragment transaction below target this view.
        val root = FrameLayout(this).apply { id = R.id.ply_flow_container }
        setContentView(root)
        // Only SCREEN_CANCEL selects the message; a missing extra or any other value, e.g.
        // newIntent(ctx, 7), takes the detail path.
        if (intent.getIntExtra(EXTRA_SCREEN, SCREEN_DETAIL) == SCREEN_CANCEL) {
            val padding = px(48).toInt()
            root.addView(TextView(this).apply {
                gravity = Gravity.CENTER
                setPadding(padding, padding, padding, padding)
                textSize = 22f
                text = "${getString(R.string.ply_subscription_cancel_message)}\n\n$MANAGE_URL"
                // Focusable so the message can take focus and its click listener can be reached
                // through key navigation.
                isFocusable = true
                setOnClickListener { openStore() }
            })
            return
        }
        // After recreation the FragmentManager restores the committed fragment itself, so neither
        // the load nor the commit is repeated.
        if (savedInstanceState != null) return
        lifecycleScope.launch {
            // A subscription the caller already set is reused and no request is made.
            if (PLYSubscriptionsController.getData() == null) {
                val subscription = try {
                    Fenteno.userSubscriptions().firstOrNull()
                } catch (e: Exception) {
                    PLYLogger.e("Unable to load the user's subscriptions", e)
                    null
                }
                // A failed or empty load finishes the activity, so the fragment is never committed
                // without data.
                PLYSubscriptionsController.setData(subscription ?: return@launch finish())
            }
            supportFragmentManager.commit { replace(R.id.ply_flow_container, PLYSubscriptionDetailTvFragment()) }
        }
    }

    private fun openStore() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$MANAGE_URL?package=$packageName")))
        } catch (e: Exception) {
            // A launch failure, such as no activity handling the intent, is logged and the screen
            // stays open.
            PLYLogger.e("Unable to open the store's subscription page", e)
        }
    }

    companion object {
        const val SCREEN_DETAIL = 0
        const val SCREEN_CANCEL = 1
        private const val EXTRA_SCREEN = "screen"
        private const val MANAGE_URL = "https://play.google.com/store/account/subscriptions"

        fun newIntent(context: Context, screen: Int = SCREEN_DETAIL): Intent =
            Intent(context, PLYSubscriptionsActivity::class.java).putExtra(EXTRA_SCREEN, screen)
    }
}
