/*
 * Marks a close as system- or SDK-initiated; only SDK closes can set closeAll.
 */
package io.fenteno.internal.presentation.models

internal sealed class CloseSource(val closeAll: Boolean = false) {
    object SYSTEM: CloseSource()
    class SDK(closeAll: Boolean = false): CloseSource(closeAll)
}
