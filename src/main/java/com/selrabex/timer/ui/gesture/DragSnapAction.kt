/*
 * Moves the shared horizontal offset straight to the finger position during a drag, without
 * animating. The top-level helper builds the action and runs it in the caller's coroutine.
 */
package com.selrabex.timer.ui.gesture

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

internal class DragSnapAction(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val draggedX: Float
) {

    suspend operator fun CoroutineScope.invoke() {
        offsetX.snapTo(draggedX)
    }
}

/** Runs a [DragSnapAction] in the calling coroutine. */
internal suspend fun CoroutineScope.snapDragOffset(offsetX: Animatable<Float, AnimationVector1D>, draggedX: Float) =
    with(DragSnapAction(offsetX, draggedX)) { invoke() }
