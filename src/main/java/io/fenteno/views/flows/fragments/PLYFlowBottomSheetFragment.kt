/*
 * Shows a flow step as a bottom sheet over a scrim and routes flow events upward. On view creation
 * it finds the scrim, fades it in unless a sibling sheet or dialog already shows one, loads the
 * content, and sets up the sheet's behavior and height. The content comes from the `presentation`
 * argument, from a client custom screen, or from the listener using the `request` argument. A
 * swipe to hidden hands control to the shared delegate, which pops pushed steps and closes or pops
 * the parent. Listener callbacks and pushed-step operations go through that delegate, so the
 * parent fragment and this fragment's child back stack are shared state.
 */
package io.fenteno.views.flows.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetBehavior

import io.fenteno.R
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.PLYPushableContainer
import io.fenteno.views.flows.PushableContainerDelegate
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.resolveHeightPx

import kotlinx.coroutines.launch

import kotlin.math.abs

/**
 * Fragment that renders a pushable step as a bottom sheet shown over a scrim view.
 *
 * Dismissing via swipe-down hides the sheet and dismisses the pushable container.
 */
abstract class PLYFlowBottomSheetFragment : Fragment(), PLYPushableContainer, PLYFlowListener {

    /** Default height ratio, overridden by subclasses. */
    abstract val defaultHeightRatio: Float

    /**
     * Built once on first use; its step count is this fragment's child back stack size.
     */
    private val pushDelegate by lazy { PushableContainerDelegate(this) }
    var scrimView: View? = null
    var presentationView: PLYPresentationView? = null

    /**
     * Null when the fragment was created from a request; `loadPresentation` then asks the listener
     * for a view instead.
     */
    val presentation: PLYPresentationBase.Loaded? by lazy {
        arguments?.getParcelable<PLYPresentationBase.Loaded>("presentation")
    }

    /**
     * Read only when no `presentation` argument exists.
     */
    internal val request: PLYPresentationRequest? by lazy {
        arguments?.getParcelable<PLYPresentationRequest>("request")
    }

    /**
     * When null, `computeHeightPx` passes null to `resolveHeightPx` along with
     * `defaultHeightRatio`.
     */
    val transition: PLYTransition? by lazy {
        arguments?.getParcelable<PLYTransition>("transition")
    }

    /** Whether the sheet can be dismissed by swipe. */
    abstract override val isDismissible: Boolean

    /**
     * One entry per `pushStep`, so zero means no inner step is shown.
     */
    override val pushedStepCount: Int get() = pushDelegate.pushedStepCount

    override fun popPushedStep(): Boolean = pushDelegate.popPushedStep()

    override fun pushStep(presentation: PLYPresentationBase.Loaded) = pushDelegate.pushStep(presentation)

    /** Computes the sheet height in pixels based on the transition config. */
    internal open fun computeHeightPx(screenHeightPx: Int): Int =
        transition.resolveHeightPx(screenHeightPx, defaultHeightRatio)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ply_flow_modal_fragment, container, false)
    }

    /**
     * `scrimView` must be assigned before `animateScrimIn`, which reads it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val flowListener = pushDelegate.findFlowListener()
        val bottomSheet = view.findViewById<FrameLayout>(R.id.ply_bottom_sheet_container)
        scrimView = view.findViewById(R.id.ply_bottom_sheet_scrim)

        animateScrimIn()

        loadPresentation(flowListener, bottomSheet)

        configureBottomSheetBehavior(bottomSheet)
    }

    /** Builds the presentation view, or asks the flow listener for one, and adds it to the sheet. */
    private fun loadPresentation(flowListener: PLYFlowListener?, bottomSheet: FrameLayout) {
        // Bound to the view lifecycle, so the load is cancelled if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            presentation?.let {
                // CLIENT presentations are not built here: the flow manager gets the sheet's view
                // id, and `presentationView` stays null so nothing is added below.
                if (it.type == PLYPresentationType.CLIENT) {
                    PLYFlowManager.requestCustomScreen(bottomSheet.id, it, flowListener)
                    presentationView = null
                } else {
                    presentationView = it.buildView(requireContext(), PLYPresentationDisplayMode.DEFAULT, it.request)
                }
            } ?: run {
                // With no listener this yields null and the sheet stays empty.
                presentationView = flowListener?.onPresentationRequest(requireContext(), request)
            }
            // Index 0 places the content beneath any views already in the sheet.
            presentationView?.let { bottomSheet.addView(it, 0) }
        }
    }

    /** Fades in the scrim with a delay. Skipped if another sheet or dialog is already shown. */
    private fun animateScrimIn() {
        // Prevents stacking a second scrim over one shown by another sheet or dialog in the same
        // parent.
        if (pushDelegate.hasExistingScrim()) return
        scrimView?.let {
            it.visibility = View.VISIBLE
            // Fades the scrim to full opacity over 200 ms after a 300 ms delay.
            it.animate()
                .alpha(1f)
                .setDuration(200)
                .setStartDelay(300)
                .start()
        }
    }

    /** Configures the BottomSheetBehavior: fixed height, dismissible, callbacks for slide + dismiss. */
    private fun configureBottomSheetBehavior(bottomSheet: FrameLayout) {
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With collapsing skipped, a downward swipe goes from expanded straight to hidden.
        behavior.skipCollapsed = true
        // A non-dismissible sheet can be neither dragged nor hidden, so the hidden-state dismissal
        // below cannot come from a swipe.
        behavior.isDraggable = isDismissible
        behavior.isHideable = isDismissible

        val layoutParams = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.behavior = behavior
        val screenHeight = resources.displayMetrics.heightPixels
        // The height is set on the layout params and applied by the `requestLayout` call below.
        bottomSheet.layoutParams.height = computeHeightPx(screenHeight)

        // Clip the sheet's content to its background outline.
        bottomSheet.outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        bottomSheet.clipToOutline = true
        bottomSheet.requestLayout()

        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Hidden is the only state that dismisses; the scrim disappears at once, then the
                // delegate unwinds pushed steps and the parent.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    scrimView?.visibility = View.GONE
                    pushDelegate.dismissContainer()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Offsets below zero mean the sheet is moving toward hidden; for example -0.25
                // gives scrim alpha 0.75, reaching 0 at -1.
                if (slideOffset < 0f) {
                    scrimView?.alpha = 1f - abs(slideOffset)
                }
            }
        })
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Only the bottom slide-out exit is customised: the scrim fades and the sheet slides down
        // by its own height, while the returned fade of equal length covers the whole view.
        if (!enter && nextAnim == R.anim.ply_slide_out_bottom) {
            val duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
            scrimView?.animate()?.alpha(0f)?.setDuration(duration)?.start()
            view?.findViewById<View>(R.id.ply_bottom_sheet_container)?.let {
                it.animate().translationY(it.height.toFloat()).setDuration(duration).start()
            }
            return AlphaAnimation(1f, 0f).apply {
                this.duration = duration
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    /**
     * These callbacks forward to the listener the delegate finds at call time: the parent fragment
     * if it is a listener, otherwise the first `PLYFlowParentFragment` in the activity.
     */
    override fun onPresentationReady(presentation: PLYPresentationBase.Loaded) {
        pushDelegate.findFlowListener()?.onPresentationReady(presentation)
    }

    override fun onCustomScreenLoaded(
        containerViewId: Int,
        customScreen: PLYCustomScreen?,
        presentation: PLYPresentationBase.Loaded
    ) {
        pushDelegate.findFlowListener()?.onCustomScreenLoaded(
            containerViewId = containerViewId,
            customScreen = customScreen,
            presentation = presentation
        )
    }

    override suspend fun onPresentationRequest(
        context: Context?,
        request: PLYPresentationRequest?
    ): PLYPresentationView? {
        // Returns null when no listener is found.
        return pushDelegate.findFlowListener()?.onPresentationRequest(context, request)
    }

    override fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        pushDelegate.findFlowListener()?.onNextStepRequest(actionId, isConditional, transition)
    }

    /**
     * Forwards the close request rather than calling `dismissContainer` as the swipe path does.
     */
    override fun onCloseRequested(all: Boolean) {
        pushDelegate.findFlowListener()?.onCloseRequested(all)
    }

    override fun onStop() {
        super.onStop()
        // State is purged only when the fragment is being removed, not on an ordinary stop, so it
        // survives backgrounding.
        if (isRemoving) {
            presentationView?.purgeViewModelState()
        }
    }
}
