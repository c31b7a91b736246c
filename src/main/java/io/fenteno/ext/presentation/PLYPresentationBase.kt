package io.fenteno.ext.presentation

import android.content.Context
import android.os.Parcelable
import androidx.fragment.app.Fragment
import io.fenteno.common.executeActions
import io.fenteno.common.fentenoScope
import io.fenteno.common.start
import io.fenteno.common.toPLYError
import io.fenteno.ext.PLYConnection
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.internal.presentation.models.Action
import io.fenteno.managers.presentation.PLYPresentationDisplayController
import io.fenteno.managers.presentation.PLYPresentationPreloader
import io.fenteno.models.Flow
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.models.PreviewInfo
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.fragments.PLYFlowParentFragment
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import java.util.concurrent.CancellationException

/**
 * Common base for the three stages of a Fenteno presentation lifecycle.
 *
 * Holds the shared UI-configuration properties (display buttons, callbacks,
 * theming) and the display dispatch. Concrete entities:
 *
 * - [PLYPresentationBase.Builder] — mutable configuration, collected via the
 *   fluent setters.
 * - [PLYPresentationBase.Prepared] — identity (placement / screen / content id)
 *   without rendered content.
 * - [PLYPresentationBase.Loaded] — carries rendered content and can be displayed
 *   or hosted as a fragment.
 */
@Parcelize
public sealed class PLYPresentationBase(
    public open val placementId: String? = null,
    public open val screenId: String? = null,
    public open val contentId: String? = null,
) : Parcelable {

    // --- UI config (volatile + mutable on all entities) ---

    public abstract var onPresented: ((presentation: Loaded?, error: PLYError?) -> Unit)?

    public abstract var onCloseRequested: (() -> Unit)?

    public abstract var onDismissed: ((PLYPresentationOutcome) -> Unit)?

    public abstract var userBackgroundColor: Int?

    public abstract var userProgressColor: Int?

    /** Whether to display the close (X) button on the presentation. */
    public abstract var displayCloseButton: Boolean

    /** Same semantics as [displayCloseButton], for the Android hardware/software back button. */
    public abstract var displayBackButton: Boolean

    /**
     * Lifecycle state stream. Tracks the build/load/display phases — orthogonal to
     * the per-display outcome carried by [PLYPresentationOutcome] in [onDismissed].
     */
    public abstract val state: StateFlow<PLYPresentationState>

    /** Internal mutable backing for [state]. Subclasses bind to their own `MutableStateFlow`. */
    internal abstract val mutableState: MutableStateFlow<PLYPresentationState>

    /** Request id cached for this presentation. */
    @IgnoredOnParcel
    internal var cachedRequestId: String? = null

    /** Keeps a single display operation in flight per presentation. */
    @IgnoredOnParcel
    private val displayMutex: Mutex = Mutex()

    /**
     * Emits [PLYPresentationState.Loaded] if the state is still [PLYPresentationState.Idle]
     * or [PLYPresentationState.Loading].
     *
     * Prevents a late async callback from overwriting a more advanced state
     * that was already set.
     */
    internal fun emitLoadedIfNotAdvanced() {
        // Only Idle and Loading may advance. A late callback therefore cannot pull Dismissed,
        // Error or a displayed state back to Loaded.
        val current = mutableState.value
        if (current == PLYPresentationState.Idle || current == PLYPresentationState.Loading) {
            mutableState.value = PLYPresentationState.Loaded
        }
    }

    /** Unconditionally emits [newState]. */
    internal fun emitState(newState: PLYPresentationState) {
        // Unlike emitLoadedIfNotAdvanced, this can move the state backwards, for example from
        // Dismissed to Loaded in launchSession.
        mutableState.value = newState
    }

    /**
     * Launches the display on the Fenteno scope. A [callback], when given,
     * replaces [onDismissed]; on failure it receives an outcome carrying the error.
     */
    internal fun dispatchDisplay(
        context: Context,
        transition: PLYTransition? = null,
        callback: ((PLYPresentationOutcome) -> Unit)? = null,
    ) {
        if (callback != null) {
            if (onDismissed != null) {
                PLYLogger.d("display(callback) is replacing the builder-set onDismissed callback")
            }
            // The replacement is kept on this instance, so a later display without a callback
            // still reports to it.
            onDismissed = callback
        }
        fentenoScope.launch {
            try {
                displayInternal(context, transition)
            } catch (e: CancellationException) {
                // Coroutine cancellation must propagate, so it is rethrown instead of being
                // reported as a display failure through onPresented and the callback.
                throw e
            } catch (e: Throwable) {
                val error = e.toPLYError()
                emitState(PLYPresentationState.Error(error))
                onPresented?.invoke(null, error)
                PLYLogger.e("display() failed: ${e.message}", e)
                // Only an explicitly passed callback gets the failure outcome here; an onDismissed
                // set earlier is not invoked. The presentation is null when this is a Prepared
                // whose fetch failed before any Loaded existed.
                callback?.invoke(
                    PLYPresentationOutcome(this@PLYPresentationBase as? Loaded, null, null, error = error)
                )
            }
        }
    }

    /**
     * Resolves a [Loaded] (fetching it for a [Prepared]) and displays it while
     * holding [displayMutex].
     */
    internal suspend fun displayInternal(context: Context?, transition: PLYTransition? = null) {
        // A second display on the same instance suspends until the first one leaves this block, so
        // two displays never run their fetch and show steps at once.
        displayMutex.withLock {
            val loaded = when (this) {
                is Loaded -> this
                is Prepared -> PLYPresentationPreloader.fetchAndLoad(this)
                is Builder -> throw PLYError.Unknown(IllegalStateException("Cannot display an unbuilt presentation"))
            }
            // With no stored request, a default PLYPresentationRequest is used.
            val request = loaded.request ?: PLYPresentationRequest()
            if (!loaded.displayFlowInternal(context, request, transition)) {
                val error = PLYError.Unknown(IllegalStateException("No context available to display presentation"))
                loaded.emitState(PLYPresentationState.Error(error))
                // When this is a Prepared, the error goes both to the fetched Loaded and to this
                // handle, which is the one the caller observes. The identity check keeps a Loaded
                // from being set twice.
                if (this !== loaded) {
                    emitState(PLYPresentationState.Error(error))
                }
                // Rethrown so the catch in dispatchDisplay reports it to onPresented and to the
                // callback.
                throw error
            }
        }
    }

    // region Builder

    /**
     * Entry point. Returns an empty [Builder]. Java-callable:
     *
     * ```java
     * PLYPresentationBase.builder()
     *     .placementId("onboarding")
     *     .screenId("premium")
     *     .displayCloseButton(false)
     *     .build();
     * ```
     */
    public companion object {
        /**
         * JvmStatic lets Java call PLYPresentationBase.builder() without going through Companion.
         */
        @JvmStatic
        public fun builder(): Builder = Builder()
    }

    /**
     * Mutable configuration object — the unbuilt stage.
     *
     * Concurrency contract: callers must mutate the Builder from a single thread
     * (typically the Activity / ViewModel host). The fluent setters return `this`
     * so chains read naturally.
     */
    @Parcelize
    public class Builder(
        public override var placementId: String? = null,
        public override var screenId: String? = null,
        public override var contentId: String? = null,
        public override var displayCloseButton: Boolean = true,
        public override var displayBackButton: Boolean = true,
    ) : PLYPresentationBase(placementId, screenId, contentId) {

        /**
         * Volatile, because these are read by the display coroutine on the Fenteno scope while
         * the host may set them from another thread.
         */
        @Volatile
        @IgnoredOnParcel
        public override var onPresented: ((presentation: Loaded?, error: PLYError?) -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        public override var onCloseRequested: (() -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        public override var onDismissed: ((PLYPresentationOutcome) -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        public override var userBackgroundColor: Int? = null

        @Volatile
        @IgnoredOnParcel
        public override var userProgressColor: Int? = null

        /**
         * Because this is ignored on parcel, an instance read back from a Parcel starts in its
         * initial state with every callback and color null.
         */
        @IgnoredOnParcel
        internal override val mutableState: MutableStateFlow<PLYPresentationState> =
            MutableStateFlow(PLYPresentationState.Idle)

        /** Lifecycle state stream. See [PLYPresentationBase.state]. */
        @IgnoredOnParcel
        public override val state: StateFlow<PLYPresentationState> = mutableState.asStateFlow()

        /**
         * build() trims this value and maps a blank one to null.
         */
        public fun placementId(id: String): Builder =
            apply { placementId = id }

        public fun screenId(id: String): Builder =
            apply { screenId = id }

        /**
         * Only contentId accepts null here to clear it; placementId and screenId can be cleared
         * only through their properties.
         */
        public fun contentId(id: String?): Builder =
            apply { contentId = id }

        public fun displayCloseButton(show: Boolean): Builder =
            apply { displayCloseButton = show }

        public fun displayBackButton(show: Boolean): Builder =
            apply { displayBackButton = show }

        public fun onPresented(handler: ((presentation: Loaded?, error: PLYError?) -> Unit)?): Builder =
            apply { onPresented = handler }

        public fun onCloseRequested(handler: (() -> Unit)?): Builder =
            apply { onCloseRequested = handler }

        public fun onDismissed(handler: ((PLYPresentationOutcome) -> Unit)?): Builder =
            apply { onDismissed = handler }

        /** Color applied to the splash background. */
        public fun backgroundColor(color: Int): Builder =
            apply { userBackgroundColor = color }

        /** Color applied to the splash/fetch progress indicator. */
        public fun progressColor(color: Int): Builder =
            apply { userProgressColor = color }

        /**
         * Snapshot the current configuration into a [Prepared]. Cheap — no
         * network call. Blank `placementId` / `screenId` / `contentId` become null.
         */
        public fun build(): Prepared {
            // Blank ids collapse to null and others are trimmed: "  " becomes null and "
            // onboarding " becomes "onboarding".
            val prepared = Prepared(
                placementId = placementId?.trim()?.takeIf { it.isNotEmpty() },
                screenId = screenId?.trim()?.takeIf { it.isNotEmpty() },
                contentId = contentId?.trim()?.takeIf { it.isNotEmpty() },
                displayCloseButton = displayCloseButton,
                displayBackButton = displayBackButton,
            )
            // These fields sit outside the constructor, so they are set after it. The new Prepared
            // starts in Idle whatever the Builder's state is.
            prepared.onPresented = onPresented
            prepared.onCloseRequested = onCloseRequested
            prepared.onDismissed = onDismissed
            prepared.userBackgroundColor = userBackgroundColor
            prepared.userProgressColor = userProgressColor
            return prepared
        }
    }

    // endregion

    // region Prepared

    /**
     * Lightweight handle: identity (placementId / screenId / contentId) is set,
     * no rendered content yet.
     */
    @Parcelize
    public class Prepared(
        public override val placementId: String? = null,
        public override val screenId: String? = null,
        public override val contentId: String? = null,
        public override var displayCloseButton: Boolean = true,
        public override var displayBackButton: Boolean = true,
    ) : PLYPresentationBase(placementId, screenId, contentId) {

        @Volatile
        @IgnoredOnParcel
        public override var onPresented: ((presentation: Loaded?, error: PLYError?) -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        public override var onCloseRequested: (() -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        public override var onDismissed: ((PLYPresentationOutcome) -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        public override var userBackgroundColor: Int? = null

        @Volatile
        @IgnoredOnParcel
        public override var userProgressColor: Int? = null

        @IgnoredOnParcel
        internal override val mutableState: MutableStateFlow<PLYPresentationState> =
            MutableStateFlow(PLYPresentationState.Idle)

        /** Lifecycle state stream. See [PLYPresentationBase.state]. */
        @IgnoredOnParcel
        public override val state: StateFlow<PLYPresentationState> = mutableState.asStateFlow()

        /** Cached [Loaded] for this handle. */
        @Volatile
        @IgnoredOnParcel
        internal var cachedLoaded: Loaded? = null

        /** Serialises fetches of this handle. */
        @IgnoredOnParcel
        internal val fetchMutex: Mutex = Mutex()

        /** Fetches this presentation (once) and returns it loaded; throws the [PLYError] of a failed fetch. */
        @Throws(PLYError::class)
        public suspend fun load(): Loaded = PLYPresentationPreloader.fetchAndLoad(this)

        /** Fetches this presentation if needed, then displays it; a failure reaches [onPresented] and [callback]. */
        @JvmOverloads
        public fun display(context: Context, callback: ((PLYPresentationOutcome) -> Unit)? = null) {
            dispatchDisplay(context, null, callback)
        }
    }

    // endregion

    // region Loaded

    /**
     * Fully-loaded handle carrying rendered presentation content.
     *
     * Surfaces the routing methods that launch UI on demand.
     */
    @Parcelize
    public class Loaded(
        public override val placementId: String? = null,
        public override val screenId: String? = null,
        public val audienceId: String? = null,
        public val abTestId: String? = null,
        public val abTestVariantId: String? = null,
        public val campaignId: String? = null,
        public val flowId: String? = null,
        public val language: String? = null,
        public val type: PLYPresentationType = PLYPresentationType.NORMAL,
        public val plans: List<PLYPresentationPlan> = emptyList(),
        @IgnoredOnParcel public val metadata: PLYPresentationMetadata? = null,
        public val backgroundColor: String? = null,
        public override val contentId: String? = null,
        public val height: Int = 0,
        public val displayMode: PLYTransition? = null,
        public val connections: List<PLYConnection> = emptyList(),
        // Whether this presentation is in preview mode.
        internal val preview: Boolean = false,
        // Preview state information; `null` when not in preview mode.
        internal val previewInfo: PreviewInfo? = null,
        internal val internalId: String? = null,
        internal val internalPlacementId: String? = null,
        internal val internalAudienceId: String? = null,
        internal val internalAbTestId: String? = null,
        internal val internalAbTestVariantId: String? = null,
        internal val requestId: String? = null,
        internal val internalCampaignId: String? = null,
        internal val request: PLYPresentationRequest? = null,
        internal val flow: Flow? = null,
        internal val actions: List<Action> = emptyList(),

        public override var displayCloseButton: Boolean = true,
        public override var displayBackButton: Boolean = true,
    ) : PLYPresentationBase(placementId, screenId, contentId) {

        @Volatile
        @IgnoredOnParcel
        public override var onPresented: ((presentation: Loaded?, error: PLYError?) -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        public override var onCloseRequested: (() -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        public override var onDismissed: ((PLYPresentationOutcome) -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        public override var userBackgroundColor: Int? = null

        @Volatile
        @IgnoredOnParcel
        public override var userProgressColor: Int? = null

        // A Loaded always starts in Loaded and skips Idle and Loading, since its content already
        // exists.
        @IgnoredOnParcel
        internal override val mutableState: MutableStateFlow<PLYPresentationState> =
            MutableStateFlow(PLYPresentationState.Loaded)

        /** Lifecycle state stream. See [PLYPresentationBase.state]. */
        @IgnoredOnParcel
        public override val state: StateFlow<PLYPresentationState> = mutableState.asStateFlow()

        public fun display(
            context: Context,
            transition: PLYTransition?,
            callback: (PLYPresentationOutcome) -> Unit,
        ): PLYPresentationSession = launchSession(context, transition, callback)

        public fun display(
            context: Context,
            callback: (PLYPresentationOutcome) -> Unit,
        ): PLYPresentationSession = launchSession(context, transition = null, callback)

        // JvmOverloads generates display(Context) and display(Context, PLYTransition) for Java
        // callers.
        @JvmOverloads
        public fun display(
            context: Context,
            transition: PLYTransition? = null,
        ): PLYPresentationSession = launchSession(context, transition, callback = null)

        /**
         * Start a fresh [PLYPresentationSession] against this [Loaded] and dispatch
         * the display. Called from every [display] overload. A dismissed or failed
         * state is reset to [PLYPresentationState.Loaded] before launching.
         */
        private fun launchSession(
            context: Context,
            transition: PLYTransition?,
            callback: ((PLYPresentationOutcome) -> Unit)?,
        ): PLYPresentationSession {
            // Resetting lets a Loaded be shown again after an earlier dismissal or failure. The
            // state then tracks the new display, not the previous outcome.
            val current = state.value
            if (current is PLYPresentationState.Dismissed || current is PLYPresentationState.Error) {
                emitState(PLYPresentationState.Loaded)
            }
            val session = PLYPresentationSession(this)
            // Returns at once; the display runs later on the Fenteno scope, so the session is
            // handed back before anything is shown.
            dispatchDisplay(context, transition, callback)
            return session
        }

        /**
         * Runs the actions of the given connection, or of the default connection
         * when none is given.
         */
        public fun execute(connection: PLYConnection? = null) {
            // An explicit connection always wins. Otherwise the first connection flagged default
            // is used, even if several are flagged.
            val resolvedConnection = connection ?: this.connections.firstOrNull { it.default }

            if (resolvedConnection == null) {
                // With no connection to run, this only logs and returns; no action starts.
                PLYLogger.d("Provided connection is null and no default connection found for screen id: $screenId")
                return
            }

            fentenoScope.launch {
                // The actions run asynchronously; execute returns before they complete.
                resolvedConnection.actions.executeActions { action -> action.start() }
            }
        }

        /** Programmatic back press, forwarded to the active flow listener. */
        public fun back() {
            // Does nothing when no flow listener is set. all = false closes only the screen on top.
            PLYPresentationViewController.flowListener?.let {
                PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(closeReason = PLYCloseReason.PROGRAMMATIC))
                it.onCloseRequested(all = false)
            }
        }

        /** Closes all Fenteno screens. */
        public fun close() {
            Fenteno.closeAllScreens()
        }

        public fun buildView(
            context: Context,
            callback: ((PLYPresentationOutcome) -> Unit)? = null,
        ): PLYPresentationView? {
            // Null for a presentation type that cannot be embedded. The public overload always uses the default display mode and no request override.
            return buildView(context, PLYPresentationDisplayMode.DEFAULT, null, callback)
        }

        internal fun buildView(
            context: Context,
            displayMode: PLYPresentationDisplayMode,
            requestOverride: PLYPresentationRequest? = null,
            callback: ((PLYPresentationOutcome) -> Unit)? = null,
        ): PLYPresentationView? {
            return PLYPresentationDisplayController.buildView(
                this,
                context,
                displayMode,
                requestOverride,
                callback,
            )
        }

        public fun getFragment(
            callback: ((PLYPresentationOutcome) -> Unit)? = null,
        ): Fragment {
            PLYLogger.d("Retrieving fragment for screen id: $screenId, flow id: ${flow?.vendorId}, displayMode: ${displayMode?.type}")

            // The close callback is shared by all flows, so a second getFragment replaces the
            // first fragment's callback.
            if (PLYFlowManager.isRunning()) {
                PLYLogger.w("getFragment() called while a presentation is already displayed — closeCallback will be overwritten")
            }
            PLYFlowManager.setCloseCallback(callback)

            // Only the fragment's copy is marked FETCH_FRAGMENT; this instance keeps its own
            // request.
            val fragmentRequest = (request ?: PLYPresentationRequest())
                .copy(displayMethod = PresentationDisplayMethod.FETCH_FRAGMENT)

            // The copy keeps this instance's callbacks, colors and current state.
            return PLYFlowParentFragment.newInstance(this.copy(request = fragmentRequest), displayMode)
        }

        /**
         * Hands the flow display to the display controller. Returns `false` when
         * the presentation could not be displayed.
         */
        internal fun displayFlowInternal(
            context: Context?,
            resolvedRequest: PLYPresentationRequest,
            transition: PLYTransition? = null,
        ): Boolean {
            return PLYPresentationDisplayController.displayFlow(
                this,
                context,
                resolvedRequest,
                transition,
            )
        }

        // Only public identity and display fields are exported. Request, flow, actions,
        // connections, metadata, preview data and internal ids are left out. type stays the enum
        // value and displayMode becomes its type.
        public fun toMap(): Map<String, Any?> {
            return hashMapOf<String, Any?>().apply {
                put("screenId", screenId)
                put("placementId", placementId)
                put("audienceId", audienceId)
                put("abTestId", abTestId)
                put("abTestVariantId", abTestVariantId)
                put("campaignId", campaignId)
                put("flowId", flowId)
                put("language", language)
                put("type", type)
                put("plans", plans)
                put("backgroundColor", backgroundColor)
                put("contentId", contentId)
                put("height", height)
                put("displayMode", displayMode?.type)
            }
        }

        /**
         * Java-style copy supporting partial overrides (used by [getFragment]'s
         * displayMethod override). All params default to the current values;
         * callers override just the fields they need to change.
         */
        @Suppress("CyclomaticComplexMethod")
        internal fun copy(
            placementId: String? = this.placementId,
            screenId: String? = this.screenId,
            audienceId: String? = this.audienceId,
            abTestId: String? = this.abTestId,
            abTestVariantId: String? = this.abTestVariantId,
            campaignId: String? = this.campaignId,
            flowId: String? = this.flowId,
            language: String? = this.language,
            type: PLYPresentationType = this.type,
            plans: List<PLYPresentationPlan> = this.plans,
            metadata: PLYPresentationMetadata? = this.metadata,
            backgroundColor: String? = this.backgroundColor,
            contentId: String? = this.contentId,
            height: Int = this.height,
            displayMode: PLYTransition? = this.displayMode,
            connections: List<PLYConnection> = this.connections,
            preview: Boolean = this.preview,
            previewInfo: PreviewInfo? = this.previewInfo,
            internalId: String? = this.internalId,
            internalPlacementId: String? = this.internalPlacementId,
            internalAudienceId: String? = this.internalAudienceId,
            internalAbTestId: String? = this.internalAbTestId,
            internalAbTestVariantId: String? = this.internalAbTestVariantId,
            requestId: String? = this.requestId,
            internalCampaignId: String? = this.internalCampaignId,
            request: PLYPresentationRequest? = this.request,
            flow: Flow? = this.flow,
            actions: List<Action> = this.actions,
            displayCloseButton: Boolean = this.displayCloseButton,
            displayBackButton: Boolean = this.displayBackButton,
        ): Loaded {
            val updated = Loaded(
                placementId = placementId,
                screenId = screenId,
                audienceId = audienceId,
                abTestId = abTestId,
                abTestVariantId = abTestVariantId,
                campaignId = campaignId,
                flowId = flowId,
                language = language,
                type = type,
                plans = plans,
                metadata = metadata,
                backgroundColor = backgroundColor,
                contentId = contentId,
                height = height,
                displayMode = displayMode,
                connections = connections,
                preview = preview,
                previewInfo = previewInfo,
                internalId = internalId,
                internalPlacementId = internalPlacementId,
                internalAudienceId = internalAudienceId,
                internalAbTestId = internalAbTestId,
                internalAbTestVariantId = internalAbTestVariantId,
                requestId = requestId,
                internalCampaignId = internalCampaignId,
                request = request,
                flow = flow,
                actions = actions,
                displayCloseButton = displayCloseButton,
                displayBackButton = displayBackButton,
            )
            // Callbacks and colors are not constructor parameters and are skipped by parcelling,
            // so they are copied by hand. Any new field of that kind must be added here too.
            updated.onPresented = this.onPresented
            updated.onCloseRequested = this.onCloseRequested
            updated.onDismissed = this.onDismissed
            updated.userBackgroundColor = this.userBackgroundColor
            updated.userProgressColor = this.userProgressColor
            // Carries the current state over, so a copy of a Dismissed or Error presentation
            // starts in that state and not in Loaded. cachedRequestId and the display mutex are
            // not copied; the copy starts with its own.
            updated.emitState(this.state.value)
            return updated
        }
    }

    // endregion
}
