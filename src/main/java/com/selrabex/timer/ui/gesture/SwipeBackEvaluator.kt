/*
 * Turns a screen width in dp into edge-zone, commit and flick distances, then, in pixels, checks
 * that a touch starts at the left edge, moves mainly rightward and commits back navigation, and
 * maps an offset to 0..1 progress.
 */
package com.selrabex.timer.ui.gesture

import androidx.compose.ui.unit.Dp
import kotlin.math.abs

object SwipeBackEvaluator {
    const val COMMIT_DISTANCE_FRACTION = 0.28f
    const val MIN_FLICK_DISTANCE_FRACTION = 0.10f
    const val FLICK_VELOCITY_DP_PER_SEC = 620f
    const val HORIZONTAL_DOMINANCE_RATIO = 1.5f

    fun edgeZoneWidthDp(screenWidthDp: Float): Dp {
        val fraction = when {
            screenWidthDp <= 480f -> 0.16f
            screenWidthDp < 600f -> 0.14f
            else -> 0.10f
        }
        val minEdgeDp = if (screenWidthDp >= 600f) 56f else 42f
        val maxEdgeDp = if (screenWidthDp >= 600f) 84f else 68f
        // Example: a 400dp screen gives 64dp, inside 42..68, while a 1000dp screen gives 100dp,
        // clamped to 84.
        return Dp((screenWidthDp * fraction).coerceIn(minEdgeDp, maxEdgeDp))
    }

    fun commitDistanceDp(screenWidthDp: Float): Dp {
        return Dp((screenWidthDp * COMMIT_DISTANCE_FRACTION).coerceIn(72f, 168f))
    }

    fun minFlickDistanceDp(screenWidthDp: Float): Dp {
        return Dp((screenWidthDp * MIN_FLICK_DISTANCE_FRACTION).coerceIn(32f, 64f))
    }

    fun isWithinLeftEdgeZone(
        downX: Float,
        edgeZoneWidthPx: Float,
    ): Boolean {
        return downX in 0f..edgeZoneWidthPx
    }

    fun isIntentionalRightwardSwipe(
        dx: Float,
        dy: Float,
        touchSlopPx: Float,
    ): Boolean {
        if (dx <= touchSlopPx) return false
        // Example: dx 30 with dy 25 fails, since 30 is below 37.5.
        return dx >= abs(dy) * HORIZONTAL_DOMINANCE_RATIO
    }

    fun shouldCommitBack(
        canNavigateBack: Boolean,
        dragDistancePx: Float,
        velocityXPerSec: Float,
        commitDistancePx: Float,
        minFlickDistancePx: Float,
        flickVelocityPxPerSec: Float,
        wasCancelled: Boolean,
    ): Boolean {
        if (!canNavigateBack || wasCancelled || dragDistancePx <= 0f) return false
        if (dragDistancePx >= commitDistancePx) return true
        // A shorter drag still commits when fast, as long as it passes the flick distance and has
        // enough rightward velocity.
        return dragDistancePx >= minFlickDistancePx && velocityXPerSec >= flickVelocityPxPerSec
    }

    fun visualProgress(
        offsetPx: Float,
        commitDistancePx: Float,
    ): Float {
        // A zero commit distance yields 0 instead of dividing, and the clamp holds overshoot at 1
        // and leftward offsets at 0.
        return if (commitDistancePx <= 0f) 0f else (offsetPx / commitDistancePx).coerceIn(0f, 1f)
    }
}
