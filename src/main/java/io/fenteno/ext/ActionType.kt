package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * The type of a component action as the backend writes it; each entry is named after its JSON value
 * and matches the value of the [io.fenteno.ext.presentation.PLYPresentationAction] it starts.
 */
@Serializable
enum class ActionType {
    close, close_all, login, navigate, open_presentation, open_placement, open_flow_step,
    promo_code, purchase, restore, web_checkout,
}
