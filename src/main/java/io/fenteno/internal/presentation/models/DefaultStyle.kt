/*
 * Internal Style subclass whose border and background colors start with fixed hex defaults.
 */
package io.fenteno.internal.presentation.models

internal class DefaultStyle : Style() {
    override var borderColor: String? = "#000000"
    override var backgroundColor: String? = "#FFFFFF00"
}
