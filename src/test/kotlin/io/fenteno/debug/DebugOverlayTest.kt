/*
 * Shows a paywall at debug log level and works the debug overlay added to the flow's container by
 * dispatching touch events at view centers. A tap on the button opens the PLYDebugSheet dialog
 * with SDK, user and screen facts, and a drag onto the trash bin removes the overlay. The sheet's
 * switch lowers the log level, so later screens get no button.
 */
package io.fenteno.debug

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import io.fenteno.R
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.views.debug.DebugFabButton
import io.fenteno.views.debug.DebugTrashBin
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.webcheckout.Paywall
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugOverlayTest {
    private fun PLYFlowActivity.root() = findViewById<FrameLayout>(R.id.ply_flow_container)
    /**
     * Idles the main looper for one second of simulated time, running posted and delayed tasks
     * that fall due within it.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun View.touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Each event is built standalone with equal down and event times; only the action and
        // position differ between calls.
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun View.center(): Pair<Float, Float> {
        val at = IntArray(2).also { getLocationOnScreen(it) }
        // Screen coordinates of the middle, e.g. a 100x40 view at (10, 20) gives (60, 40).
        return at[0] + width / 2f to at[1] + height / 2f
    }

    @Test
    fun debugModeButtonShowsTheDataAndTheTrashBinRemovesIt() {
        val flow = Paywall.show(LogLevel.DEBUG, userId = "debug-user")
        settle()
        // single fails unless exactly one button and exactly one bin were added.
        val button = flow.root().children.single { it is DebugFabButton }
        val bin = flow.root().children.single { it is DebugTrashBin }

        val (x, y) = button.center()
        button.touch(MotionEvent.ACTION_DOWN, x, y)
        // Down and up at the same point with no move between them counts as a tap.
        button.touch(MotionEvent.ACTION_UP, x, y) // a tap
        settle()
        val sheet = flow.supportFragmentManager.findFragmentByTag("PLYDebugSheet") as DialogFragment
        val lines = (sheet.requireView() as ViewGroup).children.filterIsInstance<TextView>().map { it.text.toString() }.toList()
        // The sheet holds one TextView per fact, the anonymous id included.
        assertTrue(lines.containsAll(listOf("SDK: 1.0-SNAPSHOT", "User: debug-user", "Anonymous: ${Fenteno.anonymousUserId}", "Placement: paywall", "Screen: paywall")))
        sheet.dismiss()

        button.touch(MotionEvent.ACTION_DOWN, x, y)
        // Idling before the move lets the bin shown at drag start be laid out, so its center is
        // valid.
        settle() // the bin shows while the button is dragged
        val (binX, binY) = bin.center()
        button.touch(MotionEvent.ACTION_MOVE, binX, binY)
        button.touch(MotionEvent.ACTION_UP, binX, binY)
        settle()
        // Dropping on the bin removes both the button and the bin.
        assertTrue(flow.root().children.none { it is DebugFabButton || it is DebugTrashBin })
    }

    @Test
    fun debugModeTurnedOffInTheSheetLeavesNextScreensWithoutButton() {
        val flow = Paywall.show(LogLevel.DEBUG)
        settle()
        val button = flow.root().children.single { it is DebugFabButton }
        val (x, y) = button.center()
        button.touch(MotionEvent.ACTION_DOWN, x, y)
        button.touch(MotionEvent.ACTION_UP, x, y)
        settle()
        val sheet = flow.supportFragmentManager.findFragmentByTag("PLYDebugSheet") as DialogFragment
        (sheet.requireView() as ViewGroup).children.filterIsInstance<SwitchCompat>().single().performClick()
        // The switch turns debug off by setting the log level to ERROR.
        assertEquals(LogLevel.ERROR, PLYLogger.logLevel)

        val next = Paywall.show(PLYLogger.logLevel)
        // A paywall shown at that level adds neither overlay view.
        assertNull(next.root().children.firstOrNull { it is DebugFabButton || it is DebugTrashBin })
    }
}
