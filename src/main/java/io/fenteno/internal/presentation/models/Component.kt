/*
 * Base for serializable presentation components, adding to Styled the actions, selection rule,
 * safe-area flags and size checks that rendering code queries. The actions getter folds a single
 * action into a list. actions() appends close_all to a lone purchase or restore action in full
 * running mode. allActions walks ParentComponent children recursively. hasAction and hasMainAction
 * read the same derived action types, and hasOptionsSelected matches the SelectOption against a
 * select id and the chosen option ids.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.Fenteno
import kotlinx.serialization.Serializable

@Serializable
sealed class Component: Styled() {

    var type: String = ""

    var focusable: Boolean? = null
    var selected: SelectOption? = null
    var action: Action? = null
    var actions: List<Action>? = null
        get() {
            field?.let { return it }
            action?.let { return listOf(it) }
            return emptyList()
        }

    var tileSelectedActions: List<Action> = emptyList()

    var expandToFill: Boolean? = null

    var safeAreaTop: Boolean = false
    var safeAreaBottom: Boolean = false

    /**
     * Flags combine bitwise, so setting both top and bottom gives SAFE_AREA_TOP or
     * SAFE_AREA_BOTTOM.
     */
    fun safeAreas(): Int {
        var result = SAFE_AREA_NONE
        if (safeAreaTop) result = result or SAFE_AREA_TOP
        if (safeAreaBottom) result = result or SAFE_AREA_BOTTOM
        return result
    }

    private fun actionTypes(): List<ActionType> {
        return actions?.mapNotNull { it.type } ?: emptyList()
    }
    
    fun actions(): List<Action> {
        var actions = this.actions ?: emptyList()
        if (actions.isEmpty()) {
            action?.let { actions = listOf(it) }
        }

        // Add close_all action to restore and purchase actions
        if (
            actions.size == 1
            && listOf(ActionType.purchase, ActionType.restore).contains(actions.first().type)
            && Fenteno.getRunningMode() == PLYRunningMode.Full
        ) {
            actions = actions + listOf(Action(type = ActionType.close_all))
        }
        return actions
    }
    

    fun allActions(): List<Action> {
        val actions = mutableListOf<Action>()
        this.actions?.let { actions.addAll(it) }
        if (this is ParentComponent) {
            this.components().forEach {
                actions.addAll(it.allActions())
            }
        }
        return actions
    }

    fun hasAction(vararg actions: ActionType): Boolean {
        return actionTypes().intersect(actions.toSet()).isNotEmpty()
    }

    // Only the first action type counts as the main action
    fun hasMainAction(vararg actions: ActionType): Boolean {
        return actions.contains(actionTypes().firstOrNull())
    }

    fun hasOptionsSelected(selectId: String, options: List<String> = emptyList()): Boolean {
        val selected = selected ?: return false

        // A match comes from a non-default select with no listed options once options reaches min,
        // from any listed option appearing in options, or from a default select while options
        // stays below min. For example, default with min 1 and no options matches.
        val isSelected = !selected.default && selected.options.isEmpty() && options.size >= selected.min
        val contains = selected.options.any { options.contains(it)}
        val defaultSelected = selected.default && options.size < selected.min

        return selected.id == selectId && (isSelected || contains || defaultSelected)
    }

    open fun hasHeight(): Boolean {
        val style = style()
        return style.height != null || style.size != null || style.thickness != null
    }

    open fun hasWidth(): Boolean {
        return style().width != null
    }

}
