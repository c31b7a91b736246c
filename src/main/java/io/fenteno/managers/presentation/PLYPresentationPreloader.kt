package io.fenteno.managers.presentation

import io.fenteno.common.toPLYError
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.presentation.PLYPresentationRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/** Turns a [PLYPresentationBase.Prepared] into its [PLYPresentationBase.Loaded], fetching it once. */
internal object PLYPresentationPreloader {

    /**
     * The Prepared goes Loading -> Loaded; a failed fetch leaves it in Error and throws the
     * [io.fenteno.models.PLYError]. A second call returns the Loaded fetched first.
     */
    suspend fun fetchAndLoad(prepared: PLYPresentationBase.Prepared): PLYPresentationBase.Loaded =
        prepared.fetchMutex.withLock {
            prepared.cachedLoaded?.let { return@withLock it }
            prepared.emitState(PLYPresentationState.Loading)
            try {
                val request = PLYPresentationRequest(
                    placementId = prepared.placementId,
                    presentationId = prepared.screenId,
                    contentId = prepared.contentId,
                    displayCloseButton = prepared.displayCloseButton,
                    displayBackButton = prepared.displayBackButton,
                )
                val loaded = Fenteno.fetchAsyncPresentationInternal(request) as PLYPresentationBase.Loaded
                loaded.displayCloseButton = prepared.displayCloseButton
                loaded.displayBackButton = prepared.displayBackButton
                loaded.onPresented = prepared.onPresented
                loaded.onCloseRequested = prepared.onCloseRequested
                loaded.onDismissed = prepared.onDismissed
                loaded.userBackgroundColor = prepared.userBackgroundColor
                loaded.userProgressColor = prepared.userProgressColor
                prepared.cachedLoaded = loaded
                prepared.emitLoadedIfNotAdvanced()
                loaded
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                val error = e.toPLYError()
                prepared.emitState(PLYPresentationState.Error(error))
                throw error
            }
        }
}

/**
 * Fetches the presentation that [request] names (by id, else by placement) and returns it
 * displayable; throws the [io.fenteno.models.PLYError] of a failed fetch.
 */
internal suspend fun Fenteno.fetchAsyncPresentationInternal(request: PLYPresentationRequest): PLYPresentationBase {
    val presentation = PLYPresentationManager.fetch(
        request.placementId,
        request.presentationId ?: request.presentationVendorId,
        request.contentId,
    )
    return PLYPresentationManager.toLoaded(presentation, request)
}
