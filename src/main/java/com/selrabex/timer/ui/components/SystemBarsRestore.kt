/*
 * On Compose effect disposal, shows the status and navigation bars again through the window's
 * insets controller; a null window makes disposal do nothing.
 */
package com.selrabex.timer.ui.components

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class SystemBarsRestore(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        if (window != null) {
            WindowCompat.getInsetsController(window, window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
