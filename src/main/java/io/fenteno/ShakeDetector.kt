/*
 * Declares start, stop and shake callbacks whose bodies are all empty.
 */
package io.fenteno

import android.content.Context

internal class ShakeDetector(context: Context) {
    fun start() {}
    fun stop() {}
    fun onShake() {}
}
