/*
 * Runs a flow of several steps inside its own child container. It registers itself as the flow
 * listener with PLYPresentationViewController and PLYFlowManager, shows the first step, and then
 * answers the steps' requests. Next steps are resolved through PresentationRegistry and either
 * pushed into the top sheet or shown as a new child fragment on the back stack. Close requests pop
 * the innermost level first, and each pop also removes one step from PLYFlowManager's stack.
 * finishFlow reports the outcome once, then closes the host activity or removes this fragment.
 */
package io.fenteno.views.flows.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import io.fenteno.R
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.PLYPushableContainer
import io.fenteno.views.flows.StepActionKey
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.PLYTransitionType
import java.util.concurrent.CancellationException

/**
 * Hosts a flow: shows its steps (full screen, drawer or modal sheet), pushes next steps, pops
 * them on close or back, and reports the flow's outcome when the last one closes.
 */
class PLYFlowParentFragment : Fragment(), PLYFlowListener {

    private val presentation: PLYPresentationBase.Loaded? by lazy {
        arguments?.getParcelable<PLYPresentationBase.Loaded>("presentation")
    }
    private val transition: PLYTransition? by lazy { arguments?.getParcelable<PLYTransition>("transition") }
    /**
     * Guards finishFlow so the outcome is reported once, even when both a close request and
     * onDestroy reach it.
     */
    private var finished = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.ply_flow_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set first, so the step views built from now on report to this fragment.
        PLYPresentationViewController.flowListener = this
        // start clears the step stack, so it is filled again below.
        PLYFlowManager.start(this)
        val first = presentation ?: return finishFlow()
        // After recreation the child fragments come back on their own, so only the first step is
        // put back on the stack.
        if (savedInstanceState == null) show(first, transition ?: first.displayMode, first = true)
        else PLYFlowManager.addStep(first)
        // Bound to the view lifecycle, so the callback goes away with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When the first presentation hides its back button, system back is consumed and
                // does nothing.
                if (presentation?.displayBackButton == false) return
                // The reason is recorded before closing, so if this close ends the flow, the
                // outcome taken in finishFlow carries it.
                PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(closeReason = PLYCloseReason.BACK_SYSTEM))
                onCloseRequested(false)
            }
        })
    }

    private fun show(step: PLYPresentationBase.Loaded, transition: PLYTransition?, first: Boolean) {
        // The step is recorded before the commit, so it is on the stack by the time its view is
        // built.
        PLYFlowManager.addStep(step)
        // Drawer and modal transitions get sheets; anything else, null included, gets a
        // full-screen fragment.
        val fragment = when (transition?.type) {
            PLYTransitionType.DRAWER -> PLYFlowDrawerFragment.newInstance(step, transition)
            PLYTransitionType.MODAL -> PLYFlowDialogFragment.newInstance(step, transition)
            else -> PLYFlowBasicFragment.newInstance(step)
        }
        childFragmentManager.commit {
            if (fragment is PLYFlowBasicFragment) {
                // A full-screen step replaces the one before it and slides in from the right; the
                // first step appears without animation.
                if (!first) setCustomAnimations(R.anim.ply_slide_from_right, R.anim.ply_slide_out_to_left, R.anim.ply_slide_from_left, R.anim.ply_slide_out_to_right)
                replace(R.id.ply_flow_container, fragment)
            } else {
                // Sheets are added over the current step with no enter animation and slide down
                // when popped.
                setCustomAnimations(0, 0, 0, R.anim.ply_slide_out_bottom)
                add(R.id.ply_flow_container, fragment)
            }
            // The first step stays off the back stack. For example, after two next steps the count
            // is 2, so three closes pop two steps and then end the flow.
            if (!first) addToBackStack("step_${step.flow?.stepId}")
        }
    }

    /**
     * presented passes on only the first ready step.
     */
    override fun onPresentationReady(presentation: PLYPresentationBase.Loaded) {
        PLYFlowManager.presented(presentation, null)
    }

    override fun onCustomScreenLoaded(containerViewId: Int, customScreen: PLYCustomScreen?, presentation: PLYPresentationBase.Loaded) {
        when (customScreen) {
            is PLYCustomScreen.Fragment -> childFragmentManager.commit { add(containerViewId, customScreen.fragment) }
            is PLYCustomScreen.View -> view?.findViewById<ViewGroup>(containerViewId)?.addView(customScreen.view)
            // Without a custom screen the step stays empty and is never reported as ready.
            null -> return PLYLogger.w("No custom screen given for ${presentation.screenId}")
        }
        onPresentationReady(presentation)
    }

    override suspend fun onPresentationRequest(context: Context?, request: PLYPresentationRequest?): PLYPresentationView? {
        // Returns null when either argument is missing, when the result is not Loaded, or when
        // fetching or building fails.
        if (context == null || request == null) return null
        return try {
            val loaded = Fenteno.fetchAsyncPresentationInternal(request) as? PLYPresentationBase.Loaded
            loaded?.buildView(context, PLYPresentationDisplayMode.DEFAULT, request)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops; other errors are
            // logged and give null.
            throw e
        } catch (e: Exception) {
            PLYLogger.e("Unable to fetch the presentation of a flow step", e)
            null
        }
    }

    /** Shows the step that [actionId] of the current step leads to, if one is known. */
    override fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        val current = PLYFlowManager.currentStep ?: return
        // The next step is looked up by the current step's flow vendor id, its step id and the
        // action.
        val key = StepActionKey(current.flow?.vendorId, current.flow?.stepId, actionId)
        // The resolved step takes over the current step's request.
        val next = PresentationRegistry.resolveByStep(key)?.let { PLYPresentationManager.toLoaded(it, current.request) }
            ?: return PLYLogger.w("No flow step found for action $actionId (conditional: $isConditional)")
        // The last child fragment is taken as the one on top.
        val top = childFragmentManager.fragments.lastOrNull()
        val stepTransition = transition ?: next.displayMode
        // For example, with a drawer on top, a PUSH or unspecified transition stacks the step
        // inside the drawer, while a MODAL one opens a new sheet.
        if (top is PLYPushableContainer && (stepTransition == null || stepTransition.type == PLYTransitionType.PUSH)) {
            // Recorded here because pushStep bypasses show.
            PLYFlowManager.addStep(next)
            top.pushStep(next)
        } else {
            show(next, stepTransition, first = false)
        }
    }

    override fun onCloseRequested(all: Boolean) {
        // A request for all, or a fragment no longer attached, ends the whole flow.
        if (all || !isAdded) return finishFlow()
        val top = childFragmentManager.fragments.lastOrNull()
        // Closes the innermost level first: a step pushed inside the top sheet, then the last
        // back-stack entry, then the flow itself.
        when {
            top is PLYPushableContainer && top.popPushedStep() -> PLYFlowManager.popSteps(1)
            childFragmentManager.backStackEntryCount > 0 -> {
                childFragmentManager.popBackStack()
                PLYFlowManager.popSteps(1)
            }
            else -> finishFlow()
        }
    }

    /** Ends the flow: reports its outcome and closes its screen. */
    private fun finishFlow() {
        if (finished) return
        finished = true
        // Cleared only if it still points here, so a newer flow's listener is left in place.
        if (PLYPresentationViewController.flowListener === this) PLYPresentationViewController.flowListener = null
        // The outcome is taken before closing; finish clears the host and steps and calls the
        // close callback once.
        PLYFlowManager.finish(PLYPresentationViewController.takeOutcome())
        val host = activity
        // Inside PLYFlowActivity the whole activity closes. Elsewhere the fragment removes itself,
        // but not after state was saved, since a commit then throws.
        if (host is PLYFlowActivity) host.finish()
        else if (isAdded && !parentFragmentManager.isStateSaved) parentFragmentManager.commit { remove(this@PLYFlowParentFragment) }
    }

    override fun onDestroy() {
        // A flow closed from outside (finished activity, removed fragment) still reports its outcome.
        val host = activity
        // Finishes only on a real end: the fragment is being removed or its activity is finishing,
        // and not during a configuration change, when the fragment is recreated.
        if (!finished && (isRemoving || host?.isFinishing == true) && host?.isChangingConfigurations != true) finishFlow()
        super.onDestroy()
    }

    companion object {
        fun newInstance(presentation: PLYPresentationBase.Loaded, displayMode: PLYTransition?) = PLYFlowParentFragment().apply {
            arguments = bundleOf("presentation" to presentation, "transition" to displayMode)
        }
    }
}
