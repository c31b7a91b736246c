package io.fenteno.views.flows

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit

import io.fenteno.R
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.views.flows.fragments.PLYFlowBasicFragment
import io.fenteno.views.flows.fragments.PLYFlowBottomSheetFragment
import io.fenteno.views.flows.fragments.PLYFlowDialogFragment
import io.fenteno.views.flows.fragments.PLYFlowParentFragment

/**
 * Shared delegate that handles inner pushed steps inside any sheet fragment.
 *
 * Each sheet fragment hosts a child container view (`ply_push_container`).
 * When [pushStep] is called, a new [PLYFlowBasicFragment] is added with a
 * slide animation. Dismissing the container pops all pushed steps, then pops
 * the parent's back stack or, if it is empty, asks the parent listener to close.
 */
internal class PushableContainerDelegate(private val fragment: Fragment) {

    val pushedStepCount: Int
        get() = fragment.childFragmentManager.backStackEntryCount

    fun pushStep(presentation: PLYPresentationBase.Loaded) {
        val stepFragment = PLYFlowBasicFragment.newInstance(presentation)
        fragment.childFragmentManager.commit {
            setCustomAnimations(
                R.anim.ply_slide_from_right,
                R.anim.ply_slide_out_to_left,
                R.anim.ply_slide_from_left,
                R.anim.ply_slide_out_to_right
            )
            add(R.id.ply_push_container, stepFragment)
            // The entry name falls back to the current time in milliseconds when the presentation
            // has no flow or no step id.
            addToBackStack("pushed_${presentation.flow?.stepId ?: System.currentTimeMillis()}")
        }
    }

    fun popPushedStep(): Boolean {
        if (pushedStepCount == 0) return false
        fragment.childFragmentManager.popBackStack()
        return true
    }

    fun dismissContainer() {
        // Counts every pushed step plus this container's own step, and is read before the pop
        // below lowers pushedStepCount.
        PLYFlowManager.popSteps(pushedStepCount + 1)
        // Drop every pushed step at once
        if (pushedStepCount > 0 && !fragment.childFragmentManager.isStateSaved) {
            // Skipped once state is saved, because an immediate pop after onSaveInstanceState
            // throws IllegalStateException.
            fragment.childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val parentFragmentManager = fragment.parentFragment?.childFragmentManager
        // A non-empty parent back stack is popped; otherwise the parent, if it is a flow listener,
        // is asked to close this container only (all = false).
        if (parentFragmentManager != null && parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            val flowListener = fragment.parentFragment as? PLYFlowListener
            flowListener?.onCloseRequested(false)
        }
    }

    /**
     * Falls back to the first PLYFlowParentFragment in the activity; null when detached or none
     * exists.
     */
    fun findFlowListener(): PLYFlowListener? {
        return (fragment.parentFragment as? PLYFlowListener)
            ?: fragment.activity?.supportFragmentManager?.fragments
                ?.filterIsInstance<PLYFlowParentFragment>()?.firstOrNull()
    }

    fun hasExistingScrim(): Boolean {
        // This fragment itself is excluded. The result is false when there is no parent fragment.
        return fragment.parentFragment?.childFragmentManager?.fragments
            ?.any { it !== fragment && (it is PLYFlowBottomSheetFragment || it is PLYFlowDialogFragment) }
            ?: false
    }
}
