package io.fenteno.views

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.launch

/** A screen that buys plans itself and follows the store's purchase state while its view lives. */
abstract class PLYPurchaseFragment : Fragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The store keeps its last state; it is reset so only states from now on are followed.
        PLYStoreManager.updateState(State.Empty)
        viewLifecycleOwner.lifecycleScope.launch {
            Fenteno.purchaseState.collect { observeState(it) }
        }
    }

    /** Starts the store purchase of [plan]; [onCancelled] runs when it cannot start. */
    fun purchase(plan: PLYPlan, onCancelled: () -> Unit) {
        val activity = activity ?: return onCancelled()
        PLYManager.purchase(activity, plan, null)
    }

    fun displayAlert(message: PLYAlertMessage, onDismiss: () -> Unit) {
        context?.let { showAlert(it, message, onDismiss) }
    }

    open fun hideProgress() {}

    /** Failed purchases end the progress and show their error; a cancelled payment shows nothing. */
    open fun observeState(state: State) {
        val error = when (state) {
            is State.Error -> state.error
            is State.PurchaseFailed -> state.error
            else -> return
        }
        hideProgress()
        if (error != null && error != PLYError.PaymentCancelled && isAdded) {
            displayAlert(PLYAlertMessage.InAppError(error)) {}
        }
    }
}
