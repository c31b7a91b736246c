package io.fenteno.managers

import android.content.res.Configuration
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.managers.PLYManager.bodyOrThrow
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.Presentation
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.network.PLYJsonProvider
import io.fenteno.network.dto.PresentationResponse
import io.fenteno.network.dto.toDomain
import io.fenteno.views.flows.StepActionKey
import io.fenteno.views.presentation.PLYThemeMode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Fetches presentations from the backend, registers them in [PresentationRegistry] and keeps
 * the ones handed to shown views until those views close.
 */
internal object PLYPresentationManager {

    val cachedPresentations: MutableList<PLYInternalPresentation> = CopyOnWriteArrayList()

    private val dismissCallbacks = ConcurrentHashMap<String, (PLYPresentationOutcome) -> Unit>()

    fun isDarkModeEnabled(): Boolean = when (Fenteno.themeMode ?: PLYThemeMode.SYSTEM) {
        PLYThemeMode.DARK -> true
        PLYThemeMode.LIGHT -> false
        PLYThemeMode.SYSTEM -> PLYManager.safeContext?.resources?.configuration?.let {
            it.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        } ?: false
    }

    /**
     * Prepares the display of [request]: [dismissCallback] receives the outcome when its view
     * closes outside a flow, and [refresh] drops a cached copy so the view fetches it anew.
     */
    fun configureNewPresentation(
        request: PLYPresentationRequest,
        refresh: Boolean,
        dismissCallback: (PLYPresentationOutcome) -> Unit,
    ) {
        if (refresh) cachedPresentations.removeAll { it.requestId == request.requestId }
        dismissCallbacks[key(request)] = dismissCallback
    }

    /** Takes the dismiss callback registered for [request], if any. */
    fun dismissCallback(request: PLYPresentationRequest?): ((PLYPresentationOutcome) -> Unit)? =
        request?.let { dismissCallbacks.remove(key(it)) }

    private fun key(request: PLYPresentationRequest) =
        "${request.requestId}|${request.presentationId}|${request.placementId}"

    /**
     * The presentation a view shows: a [template] (preview JSON) when given, else the cached or
     * registered one, else fetched from the backend.
     */
    @Throws(PLYError::class)
    suspend fun getPresentation(
        viewProperties: PLYPresentationViewProperties?,
        displayMode: PLYPresentationDisplayMode,
        template: String?,
    ): PLYInternalPresentation? {
        val request = viewProperties?.request
        val requestId = request?.requestId
        val presentationId = viewProperties?.presentationId
        val placementId = viewProperties?.placementId
        if (template == null) {
            cachedPresentations.lastOrNull {
                if (requestId != null) it.requestId == requestId else it.vendorId == presentationId
            }?.let { return it }
        }
        val presentation = template?.let { PLYJsonProvider.json.decodeFromString<PresentationResponse>(it).toDomain() }
            ?: PresentationRegistry.resolve(requestId, presentationId, placementId)
            ?: fetch(placementId, presentationId, viewProperties?.contentId)
        return presentation.also { cachedPresentations.add(it) }
    }

    /**
     * Fetches a presentation by id, else the one of a placement, and registers it; for a flow step,
     * also the steps its actions lead to, by [StepActionKey].
     */
    @Throws(PLYError::class)
    suspend fun fetch(placementId: String?, presentationId: String?, contentId: String?): Presentation =
        fetchOne(placementId, presentationId, contentId).also { registerFlowSteps(it, contentId, mutableMapOf()) }

    /** Registers the next step of each of [step]'s flow actions, fetching the steps not yet [seen] (by vendor id). */
    private suspend fun registerFlowSteps(step: Presentation, contentId: String?, seen: MutableMap<String, Presentation>) {
        val flow = step.flow ?: return
        step.vendorId?.let { seen[it] = step }
        flow.nextSteps.forEach { (actionId, nextId) ->
            val next = seen[nextId] ?: try {
                fetchOne(null, nextId, contentId).also { registerFlowSteps(it, contentId, seen) }
            } catch (e: PLYError) {
                return@forEach PLYLogger.e("Unable to fetch flow step $nextId", e)
            }
            PresentationRegistry.registerStep(StepActionKey(flow.vendorId, flow.stepId, actionId), next)
        }
    }

    private suspend fun fetchOne(placementId: String?, presentationId: String?, contentId: String?): Presentation {
        val api = PLYManager.apiService
        val response = PLYManager.network {
            when {
                presentationId != null -> api.getPresentation(presentationId, contentId)
                placementId != null -> api.getPresentationForPlacement(placementId, contentId)
                else -> throw PLYError.Unknown(IllegalArgumentException("No placement or presentation id to fetch"))
            }
        }.bodyOrThrow()
        val presentation = try {
            response.presentation?.toDomain()
        } catch (e: IllegalArgumentException) {
            null
        } ?: throw PLYError.Unknown(IllegalStateException("No presentation for ${presentationId ?: placementId}"))
        PresentationRegistry.register(presentation)
        return presentation
    }

    /** The public, displayable form of a fetched [presentation]. */
    fun toLoaded(presentation: Presentation, request: PLYPresentationRequest?): PLYPresentationBase.Loaded =
        presentation.toPublic().copy(request = request)
}
