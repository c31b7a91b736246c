/*
 * One flow step drawn full screen in a white FrameLayout with a freshly generated id. For client
 * presentations, the app's custom screen is requested through PLYFlowManager and the current flow
 * listener and placed in that container. For any other presentation, the SDK builds the view and
 * adds it to the container.
 */
package io.fenteno.views.flows.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationViewController

/** One full-screen step of a flow. */
class PLYFlowBasicFragment : Fragment() {

    private val presentation: PLYPresentationBase.Loaded? by lazy {
        arguments?.getParcelable<PLYPresentationBase.Loaded>("presentation")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            // The generated id is the container id handed to requestCustomScreen, which is where
            // the custom screen is added.
            id = View.generateViewId()
            setBackgroundColor(Color.WHITE)
            // Clickable so that touches do not fall through to steps below it in the same
            // container.
            isClickable = true
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a presentation argument the step stays empty.
        val step = presentation ?: return
        if (step.type == PLYPresentationType.CLIENT) {
            PLYFlowManager.requestCustomScreen(view.id, step, PLYPresentationViewController.flowListener)
        } else {
            // When no view is built, only the white background shows.
            step.buildView(requireContext(), PLYPresentationDisplayMode.DEFAULT, step.request)?.let { (view as ViewGroup).addView(it) }
        }
    }

    companion object {
        fun newInstance(presentation: PLYPresentationBase.Loaded) = PLYFlowBasicFragment().apply {
            arguments = bundleOf("presentation" to presentation)
        }
    }
}
