/*
 * On Compose effect disposal, clears the keep-screen-on flag from the window; with a null window
 * nothing happens.
 */
package com.selrabex.timer.ui.components

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnRelease(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
