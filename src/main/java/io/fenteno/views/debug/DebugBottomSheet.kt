/*
 * Bottom sheet whose content is built in code: a title, labelled rows for the SDK version, user,
 * anonymous id and the current placement, screen and flow, and a switch. setup must run before the
 * view is created, because onCreateView reads the fields once. The fields are plain properties
 * rather than arguments, so a recreated sheet is back to its defaults. Toggling the switch stores
 * the new state and hands it to the callback.
 */
package io.fenteno.views.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.fenteno.R
import io.fenteno.views.px

/** Shows the debug data of the screen and the debug mode switch. */
internal class DebugBottomSheet : BottomSheetDialogFragment() {

    private var data: DebugData? = null
    private var isDebugEnabled = false
    private var onDebugModeChanged: ((Boolean) -> Unit)? = null

    fun setup(data: DebugData?, isDebugEnabled: Boolean, onDebugModeChanged: (Boolean) -> Unit) {
        this.data = data
        this.isDebugEnabled = isDebugEnabled
        this.onDebugModeChanged = onDebugModeChanged
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = px(16).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { setText(R.string.ply_debug_title); textSize = 18f })
            val presentation = data?.presentation
            // Missing values show as "-", including when data or its presentation is null.
            listOf(
                "SDK" to data?.sdkVersion,
                "User" to data?.userId,
                "Anonymous" to data?.anonymousId,
                "Placement" to presentation?.placementId,
                "Screen" to presentation?.screenId,
                "Flow" to presentation?.flowId,
            ).forEach { (label, value) -> addView(TextView(context).apply { text = "$label: ${value ?: "-"}" }) }
            addView(SwitchCompat(context).apply {
                setText(R.string.ply_debug_mode)
                // Starts from the state given to setup; each toggle also updates the field.
                isChecked = isDebugEnabled
                setOnCheckedChangeListener { _, checked ->
                    isDebugEnabled = checked
                    onDebugModeChanged?.invoke(checked)
                }
            })
        }
    }
}
