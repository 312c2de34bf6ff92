/*
 * Turns a rightward drag that starts in the left edge zone into an interactive back gesture. For
 * each gesture, the handler checks the first down against the edge zone and the live
 * back-navigation state, then follows only that pointer. It claims the pointer once the movement
 * is clearly rightward, and consumes its changes from then on. While the pointer is claimed, each
 * move snaps the shared offsetX animatable to the drag distance. On release, the tracked velocity
 * and the final offset decide through SwipeBackEvaluator whether finishSwipe pops or springs back.
 */
package com.selrabex.timer.ui.gesture

import android.content.Context
import android.widget.Toast

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeBackPointerInputHandler(
    private val edgeZonePx: Float,
    private val touchSlopPx: Float,
    private val context: Context,
    private val heightPx: Float,
    private val widthPx: Float,
    private val scope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val commitDistancePx: Float,
    private val minFlickDistancePx: Float,
    private val flickVelocityPx: Float,
    private val latestCanNavigateBack: State<Boolean>,
    private val latestLocked: State<Boolean>,
    private val touchYFraction: MutableFloatState,
    private val latestOnNavigateBack: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed set to false, a down that another handler already consumed
            // can still start tracking; the back-state and edge-zone checks below are what filter
            // it.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Main)

            if (!latestCanNavigateBack.value) return@awaitEachGesture
            if (!SwipeBackEvaluator.isWithinLeftEdgeZone(down.position.x, edgeZonePx)) {
                return@awaitEachGesture
            }

            val downId = down.id
            val start = down.position
            var claimed = false
            var abandoned = false
            val velocityTracker = VelocityTracker()
            velocityTracker.addPosition(down.uptimeMillis, down.position)

            // Follow the first pointer until it lifts, is taken by another handler or the swipe is rejected.
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                // If the tracked pointer drops out of the event, the loop ends; a claimed swipe is
                // still settled below.
                val change = event.changes.firstOrNull { it.id == downId } ?: break
                // The release position is added so the velocity includes the last sample, and it
                // is consumed only when claimed, so an unclaimed touch still reaches other
                // handlers.
                if (!change.pressed) {
                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                    if (claimed) change.consume()
                    break
                }
                // Before claiming, consumption by another handler abandons the gesture; after
                // claiming, consumption is not checked.
                if (!claimed && change.isConsumed) {
                    abandoned = true
                    break
                }
                val dx = change.position.x - start.x
                val dy = change.position.y - start.y
                if (!claimed) {
                    // Beyond slop, vertical movement that, scaled by the dominance ratio,
                    // outweighs the rightward distance counts as a vertical gesture, and this
                    // handler gives up.
                    if (abs(dy) > touchSlopPx && abs(dy) * SwipeBackEvaluator.HORIZONTAL_DOMINANCE_RATIO > dx) {
                        abandoned = true
                        break
                    }
                    if (dx < -touchSlopPx) {
                        abandoned = true
                        break
                    }
                    if (!SwipeBackEvaluator.isIntentionalRightwardSwipe(dx, dy, touchSlopPx)) {
                        // Below the intent threshold the offset is left unchanged and the next
                        // event is awaited.
                        continue
                    }
                    // When locked, a toast is shown and claimed stays false, so nothing is
                    // animated or settled.
                    if (latestLocked.value) {
                        Toast.makeText(context, "Fullscreen locked \u2014 tap EXIT FS to leave", Toast.LENGTH_SHORT).show()
                        abandoned = true
                        break
                    }
                    claimed = true
                    // Stores the start height as a fraction clamped to the middle half; for
                    // example, y 100 of heightPx 1000 gives 0.1, stored as 0.25.
                    touchYFraction.floatValue = (start.y / heightPx).coerceIn(0.25f, 0.75f)
                    change.consume()
                }

                velocityTracker.addPosition(change.uptimeMillis, change.position)
                val delta = change.positionChange()
                if (delta != Offset.Zero) change.consume()
                // The offset is clamped to 0..85% of the width; for example, with widthPx 1000, a
                // drag of 900 gives 850 and a drag of -20 gives 0.
                val targetOffset = (change.position.x - start.x).coerceIn(0f, widthPx * 0.85f)
                scope.launch { snapDragOffset(offsetX, targetOffset) }
            }

            if (claimed) {
                val velocityX = velocityTracker.calculateVelocity().x
                // Reads the animated, clamped offset rather than the raw pointer distance.
                val finalOffset = offsetX.value
                val shouldPop = SwipeBackEvaluator.shouldCommitBack(
                    canNavigateBack = latestCanNavigateBack.value && !latestLocked.value,
                    dragDistancePx = finalOffset,
                    velocityXPerSec = velocityX,
                    commitDistancePx = commitDistancePx,
                    minFlickDistancePx = minFlickDistancePx,
                    flickVelocityPxPerSec = flickVelocityPx,
                    wasCancelled = abandoned,
                )
                // Settling runs in its own coroutine, so the pointer loop can return and wait for
                // the next gesture.
                scope.launch {
                    finishSwipe(shouldPop, offsetX, widthPx, commitDistancePx, latestOnNavigateBack)
                }
            }
        }
    }
}
