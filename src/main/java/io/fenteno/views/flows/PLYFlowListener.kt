package io.fenteno.views.flows

import android.content.Context
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition

/** What a flow's screens ask of the fragment that hosts the flow. */
interface PLYFlowListener {
    fun onPresentationReady(presentation: PLYPresentationBase.Loaded)

    /** A client (app-drawn) screen was built for the container [containerViewId]. */
    fun onCustomScreenLoaded(containerViewId: Int, customScreen: PLYCustomScreen?, presentation: PLYPresentationBase.Loaded)

    suspend fun onPresentationRequest(context: Context?, request: PLYPresentationRequest?): PLYPresentationView?

    fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?)

    /** Closes the top screen, or the whole flow when [all] is true. */
    fun onCloseRequested(all: Boolean)
}
