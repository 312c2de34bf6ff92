/*
 * Drives the swipe offset through a predictive back gesture. It marks the gesture active and
 * passes each back event to BackEventCollector. It then either navigates back or springs the
 * offset home. If the event flow completes normally, the gesture was committed; if it is
 * cancelled, the gesture was abandoned.
 */
package com.selrabex.timer.ui.gesture

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal class PredictiveBackAction(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val isPredictiveBackActive: MutableState<Boolean>,
    private val touchYFraction: MutableFloatState,
    private val commitDistancePx: Float,
    private val widthPx: Float,
    private val latestOnNavigateBack: State<() -> Unit>
) {

    suspend operator fun invoke(backEvents: Flow<BackEventCompat>) {
        isPredictiveBackActive.value = true
        // Each gesture starts with the vertical touch fraction reset to the middle.
        touchYFraction.floatValue = 0.5f
        try {
            backEvents.collect(BackEventCollector(commitDistancePx, widthPx, offsetX))

            // The flag is cleared and the latest navigate callback is called before the offset is
            // reset, so the content stays shifted until navigation has run.
            isPredictiveBackActive.value = false
            latestOnNavigateBack.value.invoke()
            offsetX.snapTo(0f)
        } catch (_: CancellationException) {
            // Back gesture was cancelled: settle back without navigating. The handler has cancelled
            // this coroutine too, so the spring runs as NonCancellable.
            isPredictiveBackActive.value = false
            withContext(NonCancellable) { offsetX.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow)) }
        }
    }
}
