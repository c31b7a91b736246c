package io.fenteno.examples

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.fenteno.examples.SdkRun.waitFor
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the system's and the user's part for the SDK's screens under Robolectric. */
object SdkScreens {
    /** Runs the activity that [from] started (the SDK's PLYFlowActivity for a displayed presentation). */
    @Suppress("UNCHECKED_CAST")
    fun startedActivity(from: Activity): Activity {
        var intent: Intent? = null
        waitFor { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** [root] and every view under it, depth first. */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun texts(root: View): List<String> = views(root).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** Taps the last shown view with [text] (the top screen's). */
    fun tap(root: View, text: String) {
        views(root).last { it is TextView && it.isShown && it.text.toString() == text }.performClick()
    }

    /** Runs [block] off the main thread while the main looper runs; returns its result or throws its error. */
    fun <T> await(block: suspend () -> T): T {
        var result: Result<T>? = null
        GlobalScope.launch { result = runCatching { block() } }
        waitFor { result != null }
        return result!!.getOrThrow()
    }
}
