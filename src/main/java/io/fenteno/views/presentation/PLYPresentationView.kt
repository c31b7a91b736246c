/*
 * Turns a presentation request into a live Android view. On attach it opens a main-thread
 * coroutine scope, registers itself with PLYPresentationViewController, collects the view model's
 * one-shot states and loads the presentation. Loading stores the presentation and its
 * PresentationProperties on both the view and the view model. It then builds a View tree from the
 * component models recursively, styling each node and wiring tapped components to the action
 * queue. States that come back from the view model drive alerts, purchases, reloads and closes,
 * which go through the controller. Detaching purges the view model and cancels the scope, so a
 * later attach starts over with a fresh scope and a fresh load.
 */
package io.fenteno.views.presentation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import coil.request.ImageRequest
import io.fenteno.R
import io.fenteno.common.ActionFailedException
import io.fenteno.common.ActionsOrchestrator
import io.fenteno.common.PlanTagHelper
import io.fenteno.common.showCountdown
import io.fenteno.common.executeActions
import io.fenteno.common.getActivity
import io.fenteno.common.fentenoScope
import io.fenteno.common.toPresentationAction
import io.fenteno.ext.Direction
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.internal.presentation.models.Carousel
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.presentation.models.Frame
import io.fenteno.internal.presentation.models.HStack
import io.fenteno.internal.presentation.models.Image
import io.fenteno.internal.presentation.models.Label
import io.fenteno.internal.presentation.models.Scroll
import io.fenteno.internal.presentation.models.Separator
import io.fenteno.internal.presentation.models.Spacer
import io.fenteno.internal.presentation.models.Stack
import io.fenteno.internal.presentation.models.Style
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.views.PLYImageView
import io.fenteno.views.px
import io.fenteno.views.showAlert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Shows one presentation: fetches it through its view model, draws its component tree plainly
 * (stacks, frames, scrolls, labels, images, spacers, separators, carousels; videos and
 * animations as placeholders) and runs the actions of tapped components.
 */
@SuppressLint("ViewConstructor")
class PLYPresentationView(context: Context, arguments: Bundle) : FrameLayout(context) {

    /**
     * Null when the arguments carry no request. Every later use goes through safe calls, so a null
     * request means the presentation's own colour, a visible close button and no onLoaded
     * callback.
     */
    internal val request: PLYPresentationRequest? = arguments.getParcelable("request")
    /**
     * Falls back to DEFAULT when the argument is absent; a name that is not an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    private val displayMode = PLYPresentationDisplayMode.valueOf(arguments.getString("displayMode") ?: PLYPresentationDisplayMode.DEFAULT.name)
    internal val viewModel = PLYPresentationViewModel(context).apply {
        // A cached presentation id takes precedence over the requested one when both are set.
        viewProperties = PLYPresentationViewProperties(
            presentationId = request?.cachedPresentationId ?: request?.presentationId,
            placementId = request?.placementId,
            contentId = request?.contentId,
            request = request,
        )
    }
    internal var presentation: PLYInternalPresentation? = null
    internal var properties: PresentationProperties? = null
    /**
     * Non-null exactly while the view is live; it also guards against starting twice and against
     * purging twice.
     */
    private var scope: CoroutineScope? = null
    private var progress: ProgressBar? = null
    /**
     * Set by a LoadFailure state, so that dismissing the next alert closes the screen instead of
     * leaving it empty.
     */
    private var loadFailed = false

    /** Shown by a flow (activity or fragment) rather than embedded by the app. */
    internal val isInFlow: Boolean
        get() = request?.displayMethod != PresentationDisplayMethod.FETCH_CONTROLLER &&
            PLYPresentationViewController.flowListener != null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A scope that still exists means no detach happened in between, so a second collector and
        // load must not start.
        if (scope != null) return
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main).also { scope = it }
        // Registering before loading puts this view on top, so controller calls such as
        // showProgress reach it while it loads.
        PLYPresentationViewController.register(this)
        // Collecting and loading run as separate children of a SupervisorJob, so the collector
        // keeps running while load suspends, and a failing load does not cancel it.
        scope.launch { viewModel.state.collect { onState(it) } }
        scope.launch { load() }
    }

    override fun onDetachedFromWindow() {
        // Purging here means that removing the view from its parent also releases the view model
        // and stops its coroutines.
        purgeViewModelState()
        super.onDetachedFromWindow()
    }

    private suspend fun load() {
        // A failed setup check returns without drawing anything or calling onLoaded.
        if (!viewModel.verifyConfiguration()) return
        // A null presentation also returns quietly; the view learns of a failure only through
        // LoadFailure states from the view model.
        val loaded = viewModel.getPresentation(displayMode = displayMode) ?: return
        presentation = loaded
        val props = PresentationProperties(loaded, request)
        properties = props
        // Both the view and its view model hold the same presentation and properties objects.
        viewModel.presentation = loaded
        viewModel.properties = props
        // Clears the previous drawing, so a RefreshPresentation reload replaces the tree instead
        // of stacking a second one.
        removeAllViews()
        (request?.backgroundColor ?: loaded.backgroundColor())?.let { parseColor(it) }?.let { setBackgroundColor(it) }
        // The root fills the whole frame; without a root, only the background and the close button
        // are shown.
        loaded.root?.let { root -> build(root).let { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) } }
        // Null on either side counts as visible; only an explicit false from the request or from
        // the presentation hides the button.
        if (request?.displayCloseButton != false && loaded.isCloseButtonVisible != false) addCloseButton()
        request?.onLoaded?.invoke(true)
        // The flow host is told only after the tree and close button exist, and only when a
        // current flow step is known.
        if (isInFlow) PLYFlowManager.currentStep?.let { PLYPresentationViewController.flowListener?.onPresentationReady(it) }
    }

    private fun onState(state: PresentationViewState) {
        when (state) {
            is PresentationViewState.LoadFailure -> {
                loadFailed = true
                request?.onLoaded?.invoke(false)
            }
            is PresentationViewState.DisplayAlert -> showAlert(context, state.alertMessage) {
                // The view model's own dismiss handler runs first. A screen that failed to load
                // then records an in-app error in the outcome and closes, since it has nothing to
                // show.
                state.onDismiss()
                if (loadFailed) {
                    (state.alertMessage as? PLYAlertMessage.InAppError)?.let {
                        PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(error = it.error))
                    }
                    PLYPresentationViewController.close(this)
                }
            }
            is PresentationViewState.Purchase ->
                viewModel.preparePurchase(context.getActivity(), state.plan, state.offer) {
                    // The callback given to preparePurchase ends the busy state through the
                    // controller, which also fails any purchase action still waiting.
                    PLYPresentationViewController.resetToNormalState()
                }
            is PresentationViewState.RefreshPresentation -> scope?.launch { load() }
            is PresentationViewState.SelfClose -> PLYPresentationViewController.close(this)
            else -> Unit
        }
    }

    internal fun showProgress(show: Boolean) {
        // Adds at most one centred spinner; asking again while one is shown does nothing, and
        // hiding when none is shown only clears the field.
        if (show && progress == null) {
            progress = ProgressBar(context).also { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)) }
        } else if (!show) {
            progress?.let { removeView(it) }
            progress = null
        }
    }

    /** Ends an embedded (non-flow) display: the app's callback receives the outcome. */
    internal fun dismiss(outcome: PLYPresentationOutcome) {
        // Reports the outcome before detaching; removing the view from its parent then triggers
        // onDetachedFromWindow and so purgeViewModelState.
        PLYPresentationManager.dismissCallback(request)?.invoke(outcome)
        (parent as? ViewGroup)?.removeView(this)
    }

    internal fun onDestroy() {
        PLYPresentationViewController.unregister(this)
        // Unlike purgeViewModelState, this neither destroys the view model nor clears the scope
        // field.
        scope?.cancel()
    }

    /** Releases the view model and leaves the controller; safe to call more than once. */
    fun purgeViewModelState() {
        // The scope is the marker: after the first call it is null, so later calls return here.
        val current = scope ?: return
        viewModel.destroy()
        PLYPresentationViewController.unregister(this)
        current.cancel()
        scope = null
    }

    private fun addCloseButton() {
        val close = TextView(context).apply {
            text = "\u2715"
            textSize = 20f
            setPadding(px(12).toInt(), px(12).toInt(), px(12).toInt(), px(12).toInt())
            contentDescription = context.getString(R.string.ply_close)
            setOnClickListener {
                // The tap routes a Close with reason BUTTON through ActionsOrchestrator, like any
                // other action, instead of removing the view directly.
                ActionsOrchestrator.post(PLYPresentationAction.Close(PLYCloseReason.BUTTON), properties)
            }
        }
        // Added after the root, so it is drawn above the content in the top end corner.
        addView(close, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    // ---- drawing ----

    private suspend fun build(component: Component): View {
        // Builds depth-first: each container builds all of its children before its own style and
        // click handling are applied.
        val view: View = when (component) {
            is Stack -> LinearLayout(context).apply {
                orientation = if (component is HStack) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                // The gap goes only between children. The first child gets 0 and each later one
                // gets the gap in pixels as its leading margin; for gap 8 and three children the
                // margins are 0, px(8), px(8).
                val gap = component.gap?.let { px(it).toInt() } ?: 0
                component.components().forEachIndexed { index, child ->
                    build(child).let { addView(it, childParams(child, this.orientation, if (index > 0) gap else 0)) }
                }
            }
            is Frame -> FrameLayout(context).apply {
                // Frame children lie on top of each other, each sized by its style's width and
                // height (not the shared size key used in stacks) and placed by its alignment.
                component.components().forEach { child -> build(child).let { addView(it, FrameLayout.LayoutParams(size(child.style().width), size(child.style().height), gravity(child.style()))) } }
            }
            is Carousel -> HorizontalScrollView(context).apply {
                // Carousel items sit in one horizontal row with wrap-content default params; their
                // style sizes and margins are not applied.
                val row = LinearLayout(context)
                component.components().forEach { child -> build(child).let { row.addView(it) } }
                addView(row)
            }
            is Scroll -> (if (component.direction == Direction.horizontal) HorizontalScrollView(context) else ScrollView(context)).apply {
                // A scroll holds at most one child, as ScrollView requires.
                component.child?.let { child -> build(child).let { addView(it) } }
            }
            is Label -> TextView(context).apply {
                // Plan tags in the text are resolved first; a countdown label hands the result to
                // showCountdown instead of setting the text directly.
                val parsed = component.text?.let { PlanTagHelper.parse(it) }
                if (parsed != null && component.hasCountdown()) showCountdown(parsed, component.countdownDate) else text = parsed
                val style = component.style()
                style.color()?.let { parseColor(it) }?.let { setTextColor(it) }
                // TextView reads this size as sp.
                style.font?.size?.let { textSize = it }
                if (style.font?.weight == "bold") setTypeface(typeface, Typeface.BOLD)
                // This gravity aligns the text inside the TextView; the view's own placement in a
                // stack comes from gravity(style) in childParams.
                gravity = when (style.alignment) {
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right", "trailing" -> Gravity.END
                    else -> Gravity.START
                }
            }
            is Image -> PLYImageView(context).apply {
                adjustViewBounds = true
                // Loads asynchronously through the SDK's shared Coil loader into this view; with
                // no URL the view stays empty.
                component.imageUrl()?.let { url ->
                    PLYManager.coilImageLoader.enqueue(ImageRequest.Builder(context).data(url).target(this).build())
                }
            }
            is Spacer -> View(context)
            is Separator -> View(context).apply {
                // The separator falls back to light grey when the style has no colour or the
                // colour fails to parse.
                setBackgroundColor(component.style().color()?.let { parseColor(it) } ?: Color.LTGRAY)
            }
            // Videos, animations and loaders are drawn as plain placeholders.
            else -> View(context).apply { setBackgroundColor(Color.DKGRAY); minimumHeight = px(120).toInt() }
        }
        // Style is applied after the type-specific setup, so applyStyle sees a separator's or
        // placeholder's ColorDrawable and can keep its colour.
        applyStyle(view, component.style())
        // Only components with actions become clickable.
        if (component.actions().isNotEmpty()) {
            view.isClickable = true
            view.setOnClickListener {
                // Run on the SDK scope: a close among the actions must not cancel the ones after it.
                fentenoScope.launch {
                    // Each action is converted and enqueued in turn; an action missing a needed
                    // value throws ActionFailedException inside the executeActions block.
                    component.actions().executeActions { action ->
                        val executable = action.toPresentationAction()
                            ?: throw ActionFailedException("Action ${action.type?.name} lacks a value it needs")
                        ActionsOrchestrator.enqueue(executable, properties)
                    }
                }
            }
        }
        return view
    }

    private fun applyStyle(view: View, style: Style) {
        val background = style.backgroundColor()?.let { parseColor(it) }
        val border = style.borderColor()?.let { parseColor(it) }
        // A drawable is built only when something needs it; otherwise the view keeps its existing
        // background.
        if (background != null || (style.borderWidth ?: 0f) > 0f || style.cornerRadius != null) {
            // Replaces the background. Its colour is the style's if that has non-zero alpha, else
            // the previous ColorDrawable colour, else transparent; a separator styled with a
            // corner radius but no colour keeps its light grey.
            view.background = GradientDrawable().apply {
                // a transparent style colour keeps the colour a placeholder or separator has
                setColor(background?.takeIf { Color.alpha(it) != 0 } ?: (view.background as? ColorDrawable)?.color ?: Color.TRANSPARENT)
                style.cornerRadius?.let { cornerRadius = px(it) }
                // A stroke needs both a positive width and a parsed border colour; if either is
                // missing, there is no border.
                style.borderWidth?.takeIf { it > 0f && border != null }?.let { setStroke(px(it).toInt(), border!!) }
            }
        }
        // Side padding overrides the shared value: padding 16 with paddingTop 4 gives px(4) at the
        // top and px(16) on the other three sides.
        val all = style.padding ?: 0f
        view.setPadding(
            px(style.paddingLeft ?: all).toInt(), px(style.paddingTop ?: all).toInt(),
            px(style.paddingRight ?: all).toInt(), px(style.paddingBottom ?: all).toInt(),
        )
        style.alpha?.let { view.alpha = it }
    }

    private fun childParams(child: Component, orientation: Int, gap: Int): LinearLayout.LayoutParams {
        val style = child.style()
        val thickness = style.thickness?.let { px(it).toInt() }
        val isVertical = orientation == LinearLayout.VERTICAL
        var width = size(style.width ?: style.size)
        var height = size(style.height ?: style.size)
        // A separator spans the cross axis and takes its thickness along the stack; an unset
        // thickness gives 1 raw pixel, not px(1).
        if (child is Separator) {
            if (isVertical) { width = LayoutParams.MATCH_PARENT; height = thickness ?: 1 } else { height = LayoutParams.MATCH_PARENT; width = thickness ?: 1 }
        }
        // A spacer with neither width nor height counts as fill, just like expandToFill.
        val fills = child.expandToFill == true || (child is Spacer && !child.hasHeight() && !child.hasWidth())
        // Fill children get 0 along the stack axis with weight 1, so they share the space left
        // after the fixed children; two such spacers in a vertical stack split the leftover height
        // equally.
        return LinearLayout.LayoutParams(if (!isVertical && fills) 0 else width, if (isVertical && fills) 0 else height, if (fills) 1f else 0f).apply {
            // The gap is set first and the style's leading margin is added to it; the trailing
            // margins come from the style alone.
            if (isVertical) topMargin = gap else leftMargin = gap
            topMargin += px(style.marginTop ?: 0f).toInt()
            bottomMargin = px(style.marginBottom ?: 0f).toInt()
            leftMargin += px(style.marginLeft ?: 0f).toInt()
            rightMargin = px(style.marginRight ?: 0f).toInt()
            gravity = gravity(style)
        }
    }

    /**
     * Null gives WRAP_CONTENT, a number such as "120" gives px(120), and any other text gives
     * MATCH_PARENT.
     */
    private fun size(value: String?): Int {
        val number = value?.toFloatOrNull()
        return when {
            value == null -> LayoutParams.WRAP_CONTENT
            number != null -> px(number).toInt()
            else -> LayoutParams.MATCH_PARENT
        }
    }

    private fun gravity(style: Style): Int {
        // Unknown or missing values fall back to start and top.
        val h = when (style.hAlign) { "center" -> Gravity.CENTER_HORIZONTAL; "right", "trailing" -> Gravity.END; else -> Gravity.START }
        val v = when (style.vAlign) { "center" -> Gravity.CENTER_VERTICAL; "bottom" -> Gravity.BOTTOM; else -> Gravity.TOP }
        return h or v
    }

    /** Reads "#RRGGBB" or "#RRGGBBAA" (alpha last, as the backend writes it). */
    private fun parseColor(value: String): Int? {
        val hex = value.removePrefix("#")
        return try {
            when (hex.length) {
                6 -> Color.parseColor("#$hex")
                // Moves the trailing alpha to the front for Color.parseColor: "#FF000080" becomes
                // "#80FF0000".
                8 -> Color.parseColor("#${hex.substring(6)}${hex.substring(0, 6)}")
                else -> null
            }
        } catch (e: IllegalArgumentException) {
            // Malformed hex returns null, so callers simply skip the colour.
            null
        }
    }
}
