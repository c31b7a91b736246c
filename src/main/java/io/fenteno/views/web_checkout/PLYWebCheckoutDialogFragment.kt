/*
 * Shows a checkout prompt as a dialog that can't be cancelled, with a cancel button and a continue
 * button that fades in only after a five-second delay. Button clicks go to callbacks that the host
 * assigns. The delayed reveal runs as a coroutine stored in revealJob, and it is cancelled
 * whenever the view is rebuilt or destroyed. Once the view exists, the host can call
 * onPurchaseTransmitting to hide both buttons and swap the texts. On each resume the window is
 * resized to 90% of the screen width.
 */
package io.fenteno.views.web_checkout

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PLYWebCheckoutDialogFragment : DialogFragment() {

    /**
     * Pending reveal coroutine, cancelled before a relaunch and in onDestroyView so it never
     * updates a discarded view.
     */
    private var revealJob: Job? = null
    /**
     * Plain fields that are not saved in the Bundle, so a recreated fragment has null callbacks
     * and clicks do nothing until the host sets them again.
     */
    var onCancel: (() -> Unit)? = null
    var onContinue: (() -> Unit)? = null

    private fun onContinueClick(view: View) {
        onContinue?.invoke()
    }

    private fun onCancelClick(view: View) {
        onCancel?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Back presses and outside touches don't dismiss, and the click handlers only forward, so
        // closing is left to the callbacks' owner.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // Make the dialog width match its parent
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ply_web_checkout_dialog_fragment, container, false)
        val continueButton: Button = view.findViewById(R.id.web_checkout_continue_button)
        val cancelButton: Button = view.findViewById(R.id.web_checkout_cancel_button)

        // Initialize the button in an invisible state
        continueButton.alpha = 0f
        // GONE as well as transparent, so the button takes no space and can't be clicked before
        // the reveal.
        continueButton.visibility = View.GONE

        continueButton.setOnClickListener(::onContinueClick)
        cancelButton.setOnClickListener(::onCancelClick)

        // Schedule the button to appear after the delay (5s)
        revealJob?.cancel()
        // Scoped to the view lifecycle, so the delay also stops when the view is destroyed.
        revealJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(DEFAULT_DELAY_MS)
            // Becomes visible first so the 300 ms fade from alpha 0 to 1 can be seen.
            continueButton.visibility = View.VISIBLE
            continueButton.animate().alpha(1f).setDuration(300).start()
        }

        return view
    }

    override fun onDestroyView() {
        revealJob?.cancel()
        super.onDestroyView()
    }

    /**
     * Hides the buttons and swaps the title/message to the transmitting-payment texts.
     */
    fun onPurchaseTransmitting() {
        // The safe calls make this a no-op when no view exists.
        view?.findViewById<Button>(R.id.web_checkout_continue_button)?.visibility = View.GONE
        view?.findViewById<Button>(R.id.web_checkout_cancel_button)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.web_checkout_title)?.text =
            getString(R.string.ply_web_checkout_transmitting_payment_title)
        view?.findViewById<TextView>(R.id.web_checkout_message)?.text =
            getString(R.string.ply_web_checkout_transmitting_payment_body)
    }

    override fun onResume() {
        // Replaces the MATCH_PARENT width set in onCreateDialog.
        setWidthPercent(90)
        super.onResume()
    }

    companion object {
        private const val DEFAULT_DELAY_MS = 5_000L
    }
}

fun DialogFragment.setWidthPercent(percentage: Int) {
    // The float division keeps the fraction: 90 becomes 0.9, where integer division would give 0.
    val percent = percentage.toFloat() / 100
    // Uses the system display metrics, not the window's, so a 1080 px wide screen gives 1080 * 0.9
    // = 972 px.
    val dm = Resources.getSystem().displayMetrics
    val rect = dm.run { Rect(0, 0, widthPixels, heightPixels) }
    val percentWidth = rect.width() * percent
    dialog?.window?.setLayout(percentWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
}
