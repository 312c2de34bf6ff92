/*
 * Wraps screen content in a container that slides it right when the user drags from the left edge
 * or makes a system predictive back gesture. It also draws a scrim and a round arrow indicator
 * whose size, opacity and color follow the slide. One remembered Animatable holds the horizontal
 * offset in pixels and is passed to both the pointer-input handler and the predictive back action,
 * while composition reads it to draw everything. Distance thresholds come from SwipeBackEvaluator,
 * scaled to the current width. Descendants reach the container's lock flag through
 * LocalSwipeBackLocked, and a route or window-size change snaps the offset back to zero.
 */
package com.selrabex.timer.ui.gesture

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.selrabex.timer.ui.adaptive.LocalGrowAdaptiveLayout
import com.selrabex.timer.ui.theme.LocalGrowPalette
import kotlin.math.roundToInt

/**
 * Carries the mutable flag itself rather than a value, so descendants can write to it; outside a
 * SwipeBackContainer the default gives a separate flag that no container reads.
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

    // Owned by this container and handed to descendants through LocalSwipeBackLocked below; while
    // true, the predictive back handler is disabled.
    val isBackGestureLocked = remember { mutableStateOf(false) }
    // Offset in pixels, where 0 is the resting position; composition reads it on every frame of
    // the slide.
    val horizontalOffset = remember { Animatable(0f) }
    // Vertical gesture position as a fraction of screen height; 0.5 centres the arrow until a
    // handler reports another position.
    val predictiveBackYFraction = remember { mutableFloatStateOf(0.5f) }
    val isPredictiveBackActive = remember { mutableStateOf(false) }

    // Long-lived gesture handlers read these so they always see the current values
    val latestCanNavigateBack = rememberUpdatedState(canNavigateBack)
    val latestOnNavigateBack = rememberUpdatedState(onNavigateBack)
    // Reading isBackGestureLocked.value here makes the container recompose when the lock changes,
    // so latestLocked stays current for the pointer handler.
    val latestLocked = rememberUpdatedState(isBackGestureLocked.value)

    // A new route or a resized or folded window must not start half-slid, so both the offset and
    // the predictive flag are reset.
    LaunchedEffect(routeKey, adaptive.widthDp, adaptive.heightDp, adaptive.isCoverDisplay) {
        isPredictiveBackActive.value = false
        horizontalOffset.snapTo(0f)
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Keeps the passed sizes at least one pixel even when the constraints measure zero.
        val screenWidthPx   = with(density) { maxWidth.toPx() }.coerceAtLeast(1f)
        val screenHeightPx  = with(density) { maxHeight.toPx() }.coerceAtLeast(1f)
        val edgeZonePx      = with(density) { SwipeBackEvaluator.edgeZoneWidthDp(maxWidth.value).toPx() }
        val commitDistancePx = with(density) { SwipeBackEvaluator.commitDistanceDp(maxWidth.value).toPx() }
        val flickMinDistPx  = with(density) { SwipeBackEvaluator.minFlickDistanceDp(maxWidth.value).toPx() }
        val flickVelPx      = with(density) { SwipeBackEvaluator.FLICK_VELOCITY_DP_PER_SEC.dp.toPx() }
        val touchSlopPx     = viewConfig.touchSlop

        val isGestureEnabled = canNavigateBack && !isBackGestureLocked.value

        val pushedAmount = horizontalOffset.value
        val revealProgress = SwipeBackEvaluator.visualProgress(pushedAmount, commitDistancePx)
        // Once the offset reaches the commit distance, the arrow switches to accent colors.
        val arrowHasCommittedState = pushedAmount >= commitDistancePx
        val isCoverDisplay = adaptive.isCoverDisplay

        // The pointer block restarts only when one of these keys changes; the state holders it
        // receives are remembered, so they stay the same objects across recompositions.
        val gestureModifier = Modifier.pointerInput(
            edgeZonePx, commitDistancePx, flickMinDistPx, flickVelPx,
            screenWidthPx, screenHeightPx,
            block = SwipeBackPointerInputHandler(
                edgeZonePx, touchSlopPx, context, screenHeightPx, screenWidthPx, scope,
                horizontalOffset, commitDistancePx, flickMinDistPx, flickVelPx,
                latestCanNavigateBack, latestLocked, predictiveBackYFraction, latestOnNavigateBack
            )
        )

        // Provides the state object itself, so a descendant's write is seen by this container's
        // isGestureEnabled check.
        CompositionLocalProvider(LocalSwipeBackLocked provides isBackGestureLocked) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(gestureModifier)
            ) {
                // The 0.5 px threshold skips the scrim while content is at rest.
                if (pushedAmount > 0.5f) {
                    // At progress 0 the alpha is 0.42, and at progress 1 it is 0.42 × 0.35 ≈
                    // 0.147, so the scrim fades as the slide advances.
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
                        // Applied in the graphics layer, so the content slides without being
                        // measured or laid out again.
                        translationX = pushedAmount

                        if (pushedAmount > 0.5f) {
                            // At full progress the content shrinks to 0.955 on a cover display and
                            // to 0.975 otherwise.
                            val subtleScale = 1f - (if (isCoverDisplay) 0.045f else 0.025f) * revealProgress
                            scaleX = subtleScale
                            scaleY = subtleScale
                        }
                    }
                ) {
                    content()
                }

                // During predictive back the arrow shows even at zero offset; otherwise it waits
                // for more than 4 px of slide.
                val isArrowVisible = pushedAmount > 4f || isPredictiveBackActive.value
                if (isArrowVisible) {
                    val indicatorSizeDp = if (isCoverDisplay) 38.dp else 44.dp
                    val indicatorSizePx = with(density) { indicatorSizeDp.toPx() }

                    // Follows the drag horizontally, kept between 8dp and 40dp from the edge
                    val dynamicOffsetXPx = with(density) {
                        (0.36f * pushedAmount - 0.35f * indicatorSizePx).coerceIn(8.dp.toPx(), 40.dp.toPx())
                    }
                    // Follows the touch height, kept between 22% and 78% of the screen
                    val dynamicOffsetYPx =
                        (predictiveBackYFraction.floatValue * screenHeightPx - indicatorSizePx / 2f)
                            .coerceIn(0.22f * screenHeightPx, 0.78f * screenHeightPx - indicatorSizePx)

                    // Example at density 2 with a 44 dp (88 px) indicator and a 200 px offset: x =
                    // 72 − 30.8 = 41.2 px, inside the 16–80 px range. With fraction 0.5 on a 2000
                    // px screen, y = 1000 − 44 = 956, inside 440–1472. Scale grows from 0.75 to
                    // 1.05 and alpha from 0.2 to 1 as progress rises.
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
                            // Accent fill marks the point where releasing would navigate back.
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
                                modifier = Modifier.size(if (isCoverDisplay) 20.dp else 22.dp),
                                tint = if (arrowHasCommittedState) {
                                    // Tint is paired with the fill so the icon keeps contrast in
                                    // both states.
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

        // Registered after the content, so it gets back events before the NavHost's own handler.
        PredictiveBackHandler(
            enabled = isGestureEnabled,
            onBack = PredictiveBackAction(
                horizontalOffset, isPredictiveBackActive, predictiveBackYFraction,
                commitDistancePx, screenWidthPx, latestOnNavigateBack
            )::invoke
        )
    }
}
