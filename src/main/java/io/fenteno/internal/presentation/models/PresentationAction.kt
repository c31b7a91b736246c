/*
 * Closed set of actions a presentation can request; the singletons carry no data, while the data
 * classes carry optional vendor or select identifiers.
 */
package io.fenteno.internal.presentation.models

internal sealed class PresentationAction {
    object Purchase : PresentationAction()
    object Restore : PresentationAction()

    data class SelectPlan(val planVendorId: String? = null) : PresentationAction()
    data class SelectPresentation(val presentationVendorId: String? = null) : PresentationAction()
    /**
     * Both the select id and the option list may be null.
     */
    data class SelectOptions(val selectId: String?, val options: List<String>?) : PresentationAction()

    data class OpenPresentation(val presentationVendorId: String? = null) : PresentationAction()
}
