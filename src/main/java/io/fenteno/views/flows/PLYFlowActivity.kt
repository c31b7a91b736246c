/*
 * Hosts a flow in a full-screen FrameLayout. It reads the loaded presentation and an optional
 * transition from its intent, adds a PLYFlowParentFragment to the container once, and attaches the
 * debug button when logging is at debug level. Without a presentation it reports the failure
 * through PLYFlowManager and finishes. newIntent writes the same two extras that onCreate reads.
 */
package io.fenteno.views.flows

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import io.fenteno.R
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.views.debug.DebugData
import io.fenteno.views.debug.SDK_VERSION
import io.fenteno.views.debug.attachOrDetachDebugButton
import io.fenteno.views.flows.fragments.PLYFlowParentFragment
import io.fenteno.views.presentation.models.PLYTransition

/** Hosts a displayed flow: one [PLYFlowParentFragment] and, in debug mode, the debug button. */
class PLYFlowActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The parent fragment is added to this container id.
        val root = FrameLayout(this).apply { id = R.id.ply_flow_container }
        setContentView(root)
        val presentation = intent.getParcelableExtra<PLYPresentationBase.Loaded>(EXTRA_PRESENTATION)
        if (presentation == null) {
            // presented reports only once, so this failure reaches whoever displayed the flow.
            PLYFlowManager.presented(null, PLYError.Unknown(IllegalStateException("No presentation to display")))
            finish()
            return
        }
        // After recreation the fragment manager restores the existing parent fragment; adding
        // another would stack a second flow.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                add(R.id.ply_flow_container, PLYFlowParentFragment.newInstance(presentation, intent.getParcelableExtra(EXTRA_TRANSITION)))
            }
        }
        // Runs on every creation, recreation included, because the button belongs to this new root
        // view.
        updateDebugButton(root)
    }

    /** In debug mode (debug logging) the flow screen carries the debug button; its sheet turns the mode off and on. */
    private fun updateDebugButton(root: FrameLayout) {
        // Debug mode is the log level itself, so both the attach flag and the switch state follow
        // it.
        val enabled = PLYLogger.logLevel == LogLevel.DEBUG
        // dataProvider is a lambda, so the ids and the current step are read each time it is
        // called, not now. Turning the mode off sets the ERROR level.
        root.attachOrDetachDebugButton(
            shouldAttach = enabled,
            isDebugModeEnabled = enabled,
            dataProvider = {
                DebugData(
                    sdkVersion = SDK_VERSION,
                    userId = PLYManager.storage.vendorUserId,
                    anonymousId = Fenteno.anonymousUserId,
                    presentation = PLYFlowManager.currentStep,
                )
            },
            onDebugModeChanged = { enable -> PLYLogger.logLevel = if (enable) LogLevel.DEBUG else LogLevel.ERROR },
        )
    }

    companion object {
        private const val EXTRA_PRESENTATION = "presentation"
        private const val EXTRA_TRANSITION = "transition"

        /**
         * A null display mode is stored as a null transition; the parent fragment then falls back
         * to the presentation's own display mode.
         */
        internal fun newIntent(
            context: Context,
            presentation: PLYPresentationBase.Loaded,
            presentationDisplayMode: PLYTransition? = null,
        ): Intent = Intent(context, PLYFlowActivity::class.java)
            .putExtra(EXTRA_PRESENTATION, presentation)
            .putExtra(EXTRA_TRANSITION, presentationDisplayMode)
    }
}
