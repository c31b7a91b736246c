/*
 * Builds the dialog text for an alert message from string resources and shows it with a single OK
 * button over the activity behind the context. The dismiss callback runs straight away when there
 * is no live activity; otherwise it runs from the dialog's dismiss listener.
 */
package io.fenteno.views

import android.content.Context
import androidx.appcompat.app.AlertDialog
import io.fenteno.R
import io.fenteno.common.getActivity
import io.fenteno.ext.PLYAlertMessage

/** Shows [message] in a dialog over the activity of [context]; [onDismiss] runs when it closes. */
internal fun showAlert(context: Context, message: PLYAlertMessage, onDismiss: () -> Unit) {
    // An error without a message fills the placeholder with an empty string. The option-changed
    // text falls back to a variant without a date when no renewal date is known.
    val text = when (message) {
        is PLYAlertMessage.InAppError -> context.getString(R.string.ply_alert_error, message.error.message ?: "")
        is PLYAlertMessage.InAppRestorationError -> context.getString(R.string.ply_alert_error, message.error?.message ?: "")
        is PLYAlertMessage.InAppOptionChangedSuccess -> message.formattedRenewalDate
            ?.let { context.getString(R.string.ply_alert_option_changed, it) }
            ?: context.getString(R.string.ply_alert_option_changed_no_date)
        PLYAlertMessage.InAppRestorationSuccess -> context.getString(R.string.ply_alert_restoration_success)
        PLYAlertMessage.InAppSuccessUnauthentified -> context.getString(R.string.ply_alert_purchase_success_anonymous)
        else -> context.getString(R.string.ply_alert_purchase_success)
    }
    val activity = context.getActivity()
    // No dialog is shown without a live activity; onDismiss runs at once so the caller is not left
    // waiting.
    if (activity == null || activity.isFinishing) return onDismiss()
    // The OK button has no handler of its own: pressing it dismisses the dialog, which runs
    // onDismiss.
    AlertDialog.Builder(activity)
        .setMessage(text)
        .setPositiveButton(R.string.ply_ok, null)
        .setOnDismissListener { onDismiss() }
        .show()
}
