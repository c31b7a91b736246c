package io.fenteno.ext

import io.fenteno.models.PLYError

/** The alerts a screen shows the user after a purchase or restore. */
sealed class PLYAlertMessage {
    class InAppError(val error: PLYError) : PLYAlertMessage()
    object InAppSuccess : PLYAlertMessage()
    object InAppSuccessUnauthentified : PLYAlertMessage()
    class InAppOptionChangedSuccess(val formattedRenewalDate: String?) : PLYAlertMessage()
    object InAppRestorationSuccess : PLYAlertMessage()
    class InAppRestorationError(val error: PLYError?) : PLYAlertMessage()
}
