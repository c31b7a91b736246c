/*
 * Declares two presentation display modes: DEFAULT and PREVIEW.
 */
package io.fenteno.ext.presentation

import io.fenteno.common.ExcludeGenerated

@ExcludeGenerated
enum class PLYPresentationDisplayMode {
    DEFAULT,
    PREVIEW;
}
