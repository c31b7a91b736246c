/*
 * A draggable round button floats over its parent: a tap opens a debug bottom sheet, a drag snaps
 * it to the nearer side edge, and dropping it on the trash bin removes both views. onTouch drives
 * it all. ACTION_DOWN records the grip offset and start position and shows the bin, ACTION_MOVE
 * follows the finger and asks the bin for collisions, and ACTION_UP or ACTION_CANCEL chooses
 * delete, tap or snap. The snapped position is saved in shared preferences and restored, clamped
 * to the parent, at the next first layout. The debug flag lives here, is changed by the sheet
 * callback or updateDebugState, and is passed to each new sheet.
 */
package io.fenteno.views.debug

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import io.fenteno.R
import kotlin.math.abs

@SuppressLint("ViewConstructor")
internal class DebugFabButton(
    context: Context,
    val trashBin: DebugTrashBin,
    val dataProvider: () -> DebugData?,
    initialDebugMode: Boolean,
    val onDebugModeChanged: (Boolean) -> Unit
) : AppCompatImageView(context), View.OnTouchListener {

    /**
     * Offset from the finger's raw screen position to the view's x and y, taken on ACTION_DOWN so
     * the button keeps the same grip point while it is dragged.
     */
    private var dX = 0f
    private var dY = 0f
    /**
     * View position at ACTION_DOWN, which isClick compares against the release position.
     */
    private var startX = 0f
    private var startY = 0f

    private var isDebugEnabled = initialDebugMode
    /**
     * True while the last move was over the bin. It stops the shrink and restore animations from
     * restarting on every move event, and it decides deletion on release.
     */
    private var isHoveringDelete = false

    private val sizePx = 60.dp
    private val marginPx = 16.dp

    /**
     * A missing key reads as -1, which the restore code treats as no saved position.
     */
    private val PREFS_NAME = "fenteno_debug_prefs"
    private val KEY_X = "fab_pos_x"
    private val KEY_Y = "fab_pos_y"

    init {
        setupUI()
        setOnTouchListener(this)

        // Restore the saved position once the parent size is known, or default to the bottom-end corner.
        if (!isLaidOut || isLayoutRequested) {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed first so the placement runs only once, and later layouts do not move
                    // the button back.
                    v.removeOnLayoutChangeListener(this)
                    val parentWidth = (v.parent as? View)?.width ?: 0
                    val parentHeight = (v.parent as? View)?.height ?: 0

                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    val savedX = prefs.getFloat(KEY_X, -1f)
                    val savedY = prefs.getFloat(KEY_Y, -1f)

                    // Example: with a parent width of 1080, sizePx 165 and marginPx 44 (density
                    // 2.75), maxX is 871, so a saved x of 950 is pulled back to 871.
                    if (savedX >= 0 && savedY >= 0) {
                        val maxX = (parentWidth - sizePx - marginPx).toFloat()
                        val maxY = (parentHeight - sizePx - marginPx).toFloat()
                        v.x = savedX.coerceIn(marginPx.toFloat(), maxX)
                        v.y = savedY.coerceIn(marginPx.toFloat(), maxY)
                    } else {
                        // With no saved position, the button sits one margin in from the right and
                        // bottom edges.
                        v.x = (parentWidth - sizePx - marginPx).toFloat()
                        v.y = (parentHeight - sizePx - marginPx).toFloat()
                    }

                    // setupUI made the view INVISIBLE so it does not flash at 0,0 before it is
                    // placed.
                    v.visibility = View.VISIBLE
                }
            })
        } else {
            val parentWidth = (parent as? View)?.width ?: 0
            val parentHeight = (parent as? View)?.height ?: 0

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val savedX = prefs.getFloat(KEY_X, -1f)
            val savedY = prefs.getFloat(KEY_Y, -1f)

            if (savedX >= 0 && savedY >= 0) {
                val maxX = (parentWidth - sizePx - marginPx).toFloat()
                val maxY = (parentHeight - sizePx - marginPx).toFloat()
                x = savedX.coerceIn(marginPx.toFloat(), maxX)
                y = savedY.coerceIn(marginPx.toFloat(), maxY)
            } else {
                x = (parentWidth - sizePx - marginPx).toFloat()
                y = (parentHeight - sizePx - marginPx).toFloat()
            }

            visibility = View.VISIBLE
        }
    }

    /**
     * Converts dp to pixels and truncates the result, so 60 dp at density 2.75 gives 165.
     */
    private val Int.dp: Int get() = (this * context.resources.displayMetrics.density).toInt()

    private fun setupUI() {
        // NO_GRAVITY leaves the child at the parent's top-start corner, so its placement is done
        // only through x and y.
        layoutParams = FrameLayout.LayoutParams(sizePx, sizePx).apply { gravity = Gravity.NO_GRAVITY }
        visibility = View.INVISIBLE
        val baseCircle = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#30F4F4F4"))
        }
        val highlight = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor("#70FFFFFF"), Color.TRANSPARENT)
        ).apply {
            shape = GradientDrawable.OVAL
        }
        val stroke = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            setStroke(1.dp, Color.parseColor("#60888888"))
        }
        // Three layers stacked in order: a filled circle, a gradient highlight, and a thin ring.
        val layerDrawable = LayerDrawable(arrayOf(baseCircle, highlight, stroke))
        val insetH = (sizePx * 0.15f).toInt()
        val insetTop = (sizePx * 0.05f).toInt()
        val insetBottom = (sizePx * 0.5f).toInt()
        // Only layer 1, the highlight, is inset: 15% from each side, 5% from the top and half the
        // size from the bottom, which for sizePx 165 gives 24, 8, 24 and 82 px.
        layerDrawable.setLayerInset(1, insetH, insetTop, insetH, insetBottom)
        background = layerDrawable
        setImageResource(R.drawable.ply_logo)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        elevation = 20f
        // The outline follows the oval background, so the elevation shadow is round.
        outlineProvider = ViewOutlineProvider.BACKGROUND

    }

    private fun getParentWidth(): Int = (parent as? View)?.width ?: 0
    private fun getParentHeight(): Int = (parent as? View)?.height ?: 0

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Raw screen coordinates are used because the view moves under the finger, so
        // view-relative coordinates would shift during the drag.
        val evtX = event.rawX
        val evtY = event.rawY

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dX = view.x - evtX
                dY = view.y - evtY
                startX = view.x
                startY = view.y
                trashBin.show()
                view.animate().scaleX(0.92f).scaleY(0.92f).setDuration(100).start()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                view.x = evtX + dX
                view.y = evtY + dY
                // Collision is tested with the finger's screen point, the same space as the bin's
                // getLocationOnScreen check.
                if (trashBin.checkCollision(evtX, evtY)) {
                    trashBin.activate()
                    if (!isHoveringDelete) {
                        view.animate().alpha(0.5f).scaleX(0.6f).scaleY(0.6f).setDuration(200).start()
                        isHoveringDelete = true
                    }
                } else {
                    trashBin.deactivate()
                    if (isHoveringDelete) {
                        view.animate().alpha(1.0f).scaleX(0.92f).scaleY(0.92f).setDuration(200).start()
                        isHoveringDelete = false
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isHoveringDelete) {
                    performDeleteAnimation(view)
                } else {
                    view.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                    // A cancelled gesture never counts as a tap, so the button snaps instead.
                    if (event.action == MotionEvent.ACTION_UP && isClick(view.x, view.y)) {
                        openBottomSheet()
                    } else {
                        snapToEdge(view)
                    }
                }
                // The bin is hidden after every release, including a delete, and the hover flag is
                // reset for the next gesture.
                trashBin.hide()
                isHoveringDelete = false
                return true
            }
        }
        return false
    }

    /**
     * A tap is a release within the system touch slop of the down position on both axes, measured
     * on the view's position rather than the finger's.
     */
    private fun isClick(viewX: Float, viewY: Float): Boolean {
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
        return abs(viewX - startX) < touchSlop && abs(viewY - startY) < touchSlop
    }

    /**
     * Does nothing unless the context is a FragmentActivity. The data is read from dataProvider
     * when the sheet opens, and the sheet's toggle updates the local flag before notifying the
     * caller.
     */
    private fun openBottomSheet() {
        (context as? FragmentActivity)?.let {
            val sheet = DebugBottomSheet()
            sheet.setup(dataProvider(), isDebugEnabled) { enable ->
                isDebugEnabled = enable
                onDebugModeChanged(enable)
            }
            sheet.show(it.supportFragmentManager, "PLYDebugSheet")
        }
    }

    /**
     * Called by the attach function on an existing button, and it only affects the next sheet that
     * opens.
     */
    fun updateDebugState(isEnabled: Boolean) {
        this.isDebugEnabled = isEnabled
    }

    /**
     * The horizontal target depends on which half of the parent holds the button's center, while
     * the vertical one is only clamped between the margins. For example, with a parent width of
     * 1080 and a center at 400, 400 < 540, so x goes to the left margin.
     */
    private fun snapToEdge(view: View) {
        val parentWidth = getParentWidth()
        val targetX = if (view.x + view.width / 2 < parentWidth / 2) {
            marginPx.toFloat()
        } else {
            (parentWidth - view.width - marginPx).toFloat()
        }

        val parentHeight = getParentHeight()
        var targetY = view.y

        if (targetY < marginPx) targetY = marginPx.toFloat()
        if (targetY > parentHeight - view.height - marginPx) targetY = (parentHeight - view.height - marginPx).toFloat()

        // The target is saved rather than the current position, so the restore in init starts at
        // the snapped spot.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_X, targetX)
            .putFloat(KEY_Y, targetY)
            .apply()

        view.animate().x(targetX).y(targetY).setDuration(300).setInterpolator(DecelerateInterpolator()).start()
    }

    private fun performDeleteAnimation(view: View) {
        // Both views leave their parents only when the button's 300 ms animation ends.
        view.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(300).withEndAction {
            (view.parent as? ViewGroup)?.removeView(view)
            (trashBin.parent as? ViewGroup)?.removeView(trashBin)
        }.start()
        trashBin.animate().scaleX(0f).scaleY(0f).setDuration(300).start()
    }
}
