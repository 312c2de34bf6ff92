package com.selrabex.timer.ui.gesture

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.selrabex.timer.ui.adaptive.LocalGrowAdaptiveLayout
import com.selrabex.timer.ui.theme.LocalGrowPalette
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Descendants set this state to true to block swipe-back. Outside a SwipeBackContainer they get a
 * standalone state that no gesture reads.
 */
val LocalSwipeBackLocked = staticCompositionLocalOf { mutableStateOf(false) }

@Composable
fun SwipeBackContainer(
    canNavigateBack: Boolean,
    routeKey: String?,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val palette = LocalGrowPalette.current
    val adaptive = LocalGrowAdaptiveLayout.current
    val density = LocalDensity.current
    val viewConfig = LocalViewConfiguration.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val isBackGestureLocked = remember { mutableStateOf(false) }
    val horizontalOffset = remember { Animatable(0f) }
    val predictiveBackYFraction = remember { mutableFloatStateOf(0.5f) }
    val isPredictiveBackActive = remember { mutableStateOf(false) }

    // Long-lived gesture handlers read these so they always see the current values
    val latestCanNavigateBack by rememberUpdatedState(canNavigateBack)
    val latestOnNavigateBack by rememberUpdatedState(onNavigateBack)
    val latestLocked by rememberUpdatedState(isBackGestureLocked.value)

    // A new route or a changed window size drops any partial swipe offset and predictive-back
    // state.
    LaunchedEffect(routeKey, adaptive.widthDp, adaptive.heightDp, adaptive.isCoverDisplay) {
        isPredictiveBackActive.value = false
        horizontalOffset.snapTo(0f)
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Clamped to at least 1px so the touch-height division below never divides by zero.
        val screenWidthPx   = with(density) { maxWidth.toPx() }.coerceAtLeast(1f)
        val screenHeightPx  = with(density) { maxHeight.toPx() }.coerceAtLeast(1f)
        val edgeZonePx      = with(density) { SwipeBackEvaluator.edgeZoneWidthDp(maxWidth).toPx() }
        val commitDistancePx = with(density) { SwipeBackEvaluator.commitDistanceDp(maxWidth).toPx() }
        val flickMinDistPx  = with(density) { SwipeBackEvaluator.minFlickDistanceDp(maxWidth).toPx() }
        val flickVelPx      = with(density) { 620f.dp.toPx() }
        val touchSlopPx     = viewConfig.touchSlop

        val isGestureEnabled = canNavigateBack && !isBackGestureLocked.value

        PredictiveBackHandler(enabled = isGestureEnabled) { backEvents ->
            try {
                // Progress 0..1 maps onto 0..commitDistancePx. At 0.5 with a 300px commit distance
                // the content sits at 150px.
                backEvents.collect { backEvent ->
                    isPredictiveBackActive.value = true
                    // System back events give no touch height, so the arrow is centred vertically.
                    predictiveBackYFraction.floatValue = 0.5f
                    horizontalOffset.snapTo(
                        (backEvent.progress * commitDistancePx).coerceIn(0f, screenWidthPx)
                    )
                }
                // The back flow completed normally, meaning the system back gesture was committed.
                isPredictiveBackActive.value = false
                latestOnNavigateBack()
            } catch (exception: CancellationException) {
                isPredictiveBackActive.value = false
                // NonCancellable lets the spring back to 0 finish even though this coroutine is
                // being cancelled. The exception is rethrown afterwards so cancellation still
                // propagates.
                withContext(NonCancellable) {
                    horizontalOffset.animateTo(
                        0f,
                        spring(
                            dampingRatio = Spring.DampingRatioNoBouncy,
                            stiffness = Spring.StiffnessMedium
                        )
                    )
                }
                throw exception
            }
        }

        val pushedAmount = horizontalOffset.value
        val revealProgress = SwipeBackEvaluator.visualProgress(pushedAmount, commitDistancePx)
        // The arrow switches to accent colours once the drag reaches the commit distance.
        val arrowHasCommittedState = pushedAmount >= commitDistancePx
        val isCircularCover = adaptive.isCoverDisplay

        // These keys restart the gesture handler whenever the geometry it captured changes.
        val gestureModifier = Modifier.pointerInput(
            edgeZonePx, commitDistancePx, flickMinDistPx, flickVelPx,
            screenWidthPx, screenHeightPx
        ) {
            // One tracker serves every gesture and is reset when each new one starts.
            val tracker = VelocityTracker()

            awaitEachGesture {
                // requireUnconsumed = false lets an edge swipe start even when a child already
                // consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)

                if (down.position.x > edgeZonePx) return@awaitEachGesture
                if (!latestCanNavigateBack) return@awaitEachGesture
                if (latestLocked) return@awaitEachGesture

                tracker.resetTracking()
                tracker.addPosition(down.uptimeMillis, down.position)

                predictiveBackYFraction.floatValue = (down.position.y / screenHeightPx).coerceIn(0f, 1f)

                val activePointerId = down.id

                var accumulatedDx = 0f
                var accumulatedDy = 0f
                var isDragging = false
                var isReleased = false

                while (true) {
                    val event = awaitPointerEvent()
                    // If the tracked pointer disappears without a release, isReleased stays false.
                    // The gesture then springs back instead of committing.
                    val change = event.changes.firstOrNull { it.id == activePointerId } ?: break

                    if (!change.pressed) {
                        isReleased = true
                        break
                    }

                    tracker.addPosition(change.uptimeMillis, change.position)

                    val drag = change.positionChange()
                    accumulatedDx += drag.x
                    accumulatedDy += drag.y

                    if (!isDragging) {
                        // Give way to content that locked swipe-back and to vertical scrolling
                        if (isBackGestureLocked.value) break
                        // Vertical movement past the slop that outweighs horizontal movement is
                        // left to scrolling content.
                        if (abs(accumulatedDy) > touchSlopPx && abs(accumulatedDy) > abs(accumulatedDx)) break
                        // Only rightward movement past the slop starts a drag. Leftward or small
                        // movement keeps waiting.
                        if (accumulatedDx <= touchSlopPx) continue
                        isDragging = true
                    }

                    // Consumed so children do not also react to the drag.
                    change.consume()

                    val newOffset = (horizontalOffset.value + drag.x).coerceIn(0f, screenWidthPx)
                    // Pointer-input suspension is restricted to awaiting events, so the Animatable
                    // is updated in a separate coroutine.
                    scope.launch {
                        horizontalOffset.snapTo(newOffset)
                    }
                }

                if (!isDragging) return@awaitEachGesture

                val vx = tracker.calculateVelocity().x
                // A flick needs a real release, at least 620dp/s rightward, and at least the
                // minimum flick distance.
                val isFlickAllowed = isReleased && vx >= flickVelPx && accumulatedDx >= flickMinDistPx

                scope.launch {
                    // Commits on release when past the commit distance or on an allowed flick.
                    // Anything else animates back to 0.
                    if (isReleased && (horizontalOffset.value >= commitDistancePx || isFlickAllowed)) {
                        latestOnNavigateBack()
                    } else {
                        horizontalOffset.animateTo(
                            targetValue = 0f,
                            animationSpec = spring(
                                dampingRatio = 0.82f,
                                stiffness = Spring.StiffnessMedium
                            )
                        )
                    }
                }
            }
        }

        CompositionLocalProvider(LocalSwipeBackLocked provides isBackGestureLocked) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(gestureModifier)
            ) {
                // Offsets of 0.5px or less count as at rest, so no scrim or scale is applied.
                if (pushedAmount > 0.5f) {
                    // Starts at 0.42 and fades as the reveal grows. At a reveal progress of 1 it
                    // is 0.42 * 0.35 = 0.147.
                    val scrimAlpha = (0.42f * (1f - revealProgress * 0.65f)).coerceIn(0f, 0.45f)
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = scrimAlpha))
                    )
                }

                Box(modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        translationX = pushedAmount

                        if (pushedAmount > 0.5f) {
                            // At a reveal progress of 1 the content shrinks to 0.975, or 0.955 on
                            // a cover display.
                            val subtleScale = 1f - (if (isCircularCover) 0.045f else 0.025f) * revealProgress
                            scaleX = subtleScale
                            scaleY = subtleScale
                        }
                    }
                ) {
                    content()
                }

                // Shown once the drag passes 4px, or during any predictive back.
                val isArrowVisible = pushedAmount > 4f || isPredictiveBackActive.value
                if (isArrowVisible) {
                    val indicatorSizeDp = if (isCircularCover) 38.dp else 44.dp
                    val indicatorSizePx = with(density) { indicatorSizeDp.toPx() }

                    // Follows the drag horizontally, kept between 8dp and 40dp from the edge
                    val dynamicOffsetXPx = with(density) {
                        (0.36f * pushedAmount - 0.35f * indicatorSizePx).coerceIn(8.dp.toPx(), 40.dp.toPx())
                    }
                    // Follows the touch height, kept between 22% and 78% of the screen
                    val dynamicOffsetYPx =
                        (predictiveBackYFraction.floatValue * screenHeightPx - indicatorSizePx / 2f)
                            .coerceIn(0.22f * screenHeightPx, 0.78f * screenHeightPx - indicatorSizePx)

                    Surface(
                        modifier = Modifier
                            .offset {
                                IntOffset(
                                    x = dynamicOffsetXPx.roundToInt(),
                                    y = dynamicOffsetYPx.roundToInt()
                                )
                            }
                            .size(indicatorSizeDp)
                            .scale(0.75f + 0.3f * revealProgress)
                            .alpha((1.4f * revealProgress).coerceIn(0.2f, 1f)),
                        shape = CircleShape,
                        color = if (arrowHasCommittedState) {
                            palette.accent
                        } else {
                            palette.surface.copy(alpha = 0.94f)
                        },
                        shadowElevation = 6.dp
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                                contentDescription = "Swipe Back",
                                modifier = Modifier.size(if (isCircularCover) 20.dp else 22.dp),
                                tint = if (arrowHasCommittedState) {
                                    palette.onAccentText
                                } else {
                                    palette.textPrimary
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
