/*
 * Finishes a drag once the finger lifts. A committed swipe slides the offset further out and then
 * navigates back; otherwise the offset springs back to zero. finishSwipe builds this animation and
 * runs it in the caller's coroutine.
 */
package com.selrabex.timer.ui.gesture

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlin.math.min

internal class ReleaseOffsetAnimation(
    private val commit: Boolean,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val widthPx: Float,
    private val commitDistancePx: Float,
    private val latestOnNavigateBack: State<() -> Unit>
) {

    suspend operator fun CoroutineScope.invoke() {
        if (commit) {
            offsetX.animateTo(
                targetValue = min(widthPx * 0.45f, commitDistancePx * 1.4f),
                animationSpec = tween(durationMillis = 110)
            )
            // The callback is read through State at this point, so the newest one runs, and the
            // offset is reset only afterwards.
            latestOnNavigateBack.value.invoke()
            offsetX.snapTo(0f)
        } else {
            offsetX.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow))
        }
    }
}

/** Runs a [ReleaseOffsetAnimation] in the calling coroutine. */
internal suspend fun CoroutineScope.finishSwipe(
    commit: Boolean,
    offsetX: Animatable<Float, AnimationVector1D>,
    widthPx: Float,
    commitDistancePx: Float,
    latestOnNavigateBack: State<() -> Unit>
) = with(ReleaseOffsetAnimation(commit, offsetX, widthPx, commitDistancePx, latestOnNavigateBack)) { invoke() }
