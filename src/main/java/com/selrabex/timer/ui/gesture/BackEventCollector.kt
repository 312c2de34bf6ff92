/*
 * Turns each predictive back event into a horizontal offset and snaps the shared Animatable
 * straight to it, without animating.
 */
package com.selrabex.timer.ui.gesture

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.flow.FlowCollector

internal class BackEventCollector(
    private val commitDistancePx: Float,
    private val widthPx: Float,
    private val offsetX: Animatable<Float, AnimationVector1D>
) : FlowCollector<BackEventCompat> {

    override suspend fun emit(value: BackEventCompat) {
        // For example, progress 0.5 with commitDistancePx 100 gives 57.5, which is then clamped to
        // the range 0 to 45% of widthPx.
        val targetOffset = (value.progress * commitDistancePx * 1.15f)
            .coerceIn(0f, widthPx * 0.45f)
        offsetX.snapTo(targetOffset)
    }
}
