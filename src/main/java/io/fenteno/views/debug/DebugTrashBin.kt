/*
 * A small round trash icon sits at the bottom center of its parent, shown while the debug button
 * is dragged and used as its drop target. show and hide animate it in and out. activate and
 * deactivate switch it between a raised, colored-shadow state and a normal one, and checkCollision
 * tests a screen point against it. The state is kept in the view's tag, so repeated move events do
 * not restart animations or haptics.
 */
package io.fenteno.views.debug

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PorterDuff
import android.os.Build
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import io.fenteno.R
import kotlin.math.hypot

@SuppressLint("ViewConstructor")
internal class DebugTrashBin(context: Context) : AppCompatImageView(context) {

    private val sizePx = 40.dp
    private val bottomMarginPx = 30.dp
    private val activeShadowColor = Color.parseColor("#d10f0f")
    private val inactiveShadowColor = Color.BLACK

    init {
        setupUI()
    }

    private val Int.dp: Int get() = (this * context.resources.displayMetrics.density).toInt()

    private fun setupUI() {
        layoutParams = FrameLayout.LayoutParams(sizePx, sizePx).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = bottomMarginPx
        }

        // Starts GONE, transparent and at zero scale, so show grows it from nothing.
        visibility = View.GONE
        alpha = 0f
        scaleX = 0f
        scaleY = 0f
        setImageResource(R.drawable.ply_ic_trash)
        scaleType = ImageView.ScaleType.FIT_CENTER
        setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        // The oval outline is inset 15% on each side, so the shadow is a circle smaller than the
        // view. Clipping is off, so only the shadow uses the outline.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val inset = (view.width * 0.15f).toInt()
                outline.setOval(inset, inset, view.width - inset, view.height - inset)
            }
        }
        clipToOutline = false
        updateVisuals(active = false)
    }


    private fun updateVisuals(active: Boolean) {
        // Shadow colors can only be set from API 28, so older versions change only the elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val color = if (active) activeShadowColor else inactiveShadowColor
            outlineSpotShadowColor = color
            outlineAmbientShadowColor = color
            elevation = if (active) 30f else 15f
        } else {
            elevation = if (active) 30f else 15f
        }
        invalidateOutline()
    }

    fun show() {
        // A hide still running is cancelled with its end action, and the bin grows back from
        // where it stopped. Visibility stays VISIBLE until a hide animation ends.
        animate().cancel()
        // Already fully shown, so there is nothing to restart.
        if (visibility == View.VISIBLE && alpha == 1f) return
        visibility = View.VISIBLE
        // Resetting the tag keeps the next activate from being skipped because of a state left by
        // an earlier drag.
        tag = "inactive"
        updateVisuals(false)

        animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .translationY(0f)
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()
    }

    fun hide() {
        animate()
            .alpha(0f)
            .scaleX(0f)
            .scaleY(0f)
            .translationY(100f)
            .setDuration(200)
            .withEndAction { visibility = View.GONE }
            .start()
    }

    fun activate() {
        // The tag check lets activate and deactivate act only on a real change, so the haptic
        // fires once each time the finger enters the bin.
        if (tag == "active") return
        tag = "active"
        updateVisuals(true)
        animate().scaleX(1.3f).scaleY(1.3f).rotation(-15f).setDuration(200).start()
        performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
    }

    fun deactivate() {
        if (tag == "inactive") return
        tag = "inactive"
        updateVisuals(false)
        animate().scaleX(1f).scaleY(1f).rotation(0f).setDuration(200).start()
    }

    /**
     * The hit area is a circle on the bin's center with a radius of its full width, twice the
     * view's half-width. For example, a 110 px bin at screen position 485,1900 has its center at
     * 540,1955, and a touch at 600,2000 is 75 px away, so it hits.
     */
    fun checkCollision(touchX: Float, touchY: Float): Boolean {
        val location = IntArray(2)
        getLocationOnScreen(location)
        val centerX = location[0] + width / 2f
        val centerY = location[1] + height / 2f
        val radius = width.toFloat()
        val dist = hypot((touchX - centerX).toDouble(), (touchY - centerY).toDouble()).toFloat()
        return dist < radius
    }
}
