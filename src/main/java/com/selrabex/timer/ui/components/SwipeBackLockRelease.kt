/*
 * On Compose effect disposal, sets the shared swipe-back lock state back to false, whatever its
 * prior value.
 */
package com.selrabex.timer.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SwipeBackLockRelease(
    private val swipeBackLocked: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        swipeBackLocked.value = false
    }
}
