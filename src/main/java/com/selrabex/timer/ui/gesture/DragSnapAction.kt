package com.selrabex.timer.ui.gesture

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

internal class DragSnapAction(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val draggedX: Float
) {

    /**
     * Snaps without animating so the offset follows the finger exactly during a drag.
     */
    suspend operator fun CoroutineScope.invoke() {
        offsetX.snapTo(draggedX)
    }
}
