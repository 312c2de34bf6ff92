/*
 * Measures the window space and the first reported fold, hands both to AdaptiveLayoutCalculator,
 * and exposes the resulting layout to descendant composables through a composition local.
 * ProvideGrowAdaptiveLayout converts the fold's pixel bounds to dp using the current density.
 * GrowAdaptiveLayout holds the size and posture flags and derives padding and spacing from them.
 * Readers outside the provider get a phone-sized default.
 */
package com.selrabex.timer.ui.adaptive

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo

/**
 * Window size and fold posture, with the layout choices derived from them.
 */
data class GrowAdaptiveLayout(
    val widthDp: Dp,
    val heightDp: Dp,
    val screenClass: ScreenLayoutClass,
    val posture: FoldPosture,
    val isNarrowWidth: Boolean,
    val isShortHeight: Boolean,
    val isCoverDisplay: Boolean,
    val useTwoPaneTimer: Boolean,
    val useTwoColumnList: Boolean,
    val useCompactChrome: Boolean,
) {
    /**
     * The when takes the first matching branch, so compact chrome beats narrow width, which beats
     * the expanded class; for example, a narrow expanded window gets 14.dp.
     */
    val horizontalPadding: Dp
        get() = when {
            useCompactChrome -> 12.dp
            isNarrowWidth -> 14.dp
            screenClass == ScreenLayoutClass.UNFOLDED_EXPANDED -> 28.dp
            else -> 20.dp
        }

    val timerVerticalPadding: Dp
        get() = when {
            useCompactChrome -> 8.dp
            screenClass == ScreenLayoutClass.UNFOLDED_EXPANDED -> 20.dp
            else -> 14.dp
        }

    val listItemSpacing: Dp
        get() = when {
            useCompactChrome -> 8.dp
            screenClass == ScreenLayoutClass.UNFOLDED_EXPANDED -> 14.dp
            else -> 12.dp
        }
}

/**
 * Computed once, from a 412 by 915 dp window with no fold feature passed, and used whenever no
 * provider is above the reader.
 */
val DefaultGrowAdaptiveLayout: GrowAdaptiveLayout = AdaptiveLayoutCalculator.calculate(
    widthDp = 412.dp,
    heightDp = 915.dp,
)

/**
 * Because the local is static, providing a new layout recomposes the whole provided subtree rather
 * than only the readers.
 */
val LocalGrowAdaptiveLayout = staticCompositionLocalOf { DefaultGrowAdaptiveLayout }

@Composable
fun ProvideGrowAdaptiveLayout(
    windowLayoutInfo: WindowLayoutInfo?,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Only the first folding feature reported by the window is taken into account.
        val foldingMetrics = remember(windowLayoutInfo, density) {
            windowLayoutInfo
                ?.displayFeatures
                ?.filterIsInstance<FoldingFeature>()
                ?.firstOrNull()
                ?.let { feature ->
                    with(density) {
                        // Feature bounds are in pixels; toDp divides by density, so 840 px at
                        // density 2.625 gives 320 dp.
                        FoldFeatureMetrics(
                            isHorizontal = feature.orientation == FoldingFeature.Orientation.HORIZONTAL,
                            isHalfOpened = feature.state == FoldingFeature.State.HALF_OPENED,
                            isSeparating = feature.isSeparating,
                            leftDp = feature.bounds.left.toDp(),
                            topDp = feature.bounds.top.toDp(),
                            widthDp = feature.bounds.width().toDp(),
                            heightDp = feature.bounds.height().toDp(),
                        )
                    }
                }
        }
        // Keyed on the constraint size as well, so a rotation or resize yields a new layout.
        val layout = remember(maxWidth, maxHeight, foldingMetrics) {
            AdaptiveLayoutCalculator.calculate(
                widthDp = maxWidth,
                heightDp = maxHeight,
                foldFeature = foldingMetrics,
            )
        }
        CompositionLocalProvider(LocalGrowAdaptiveLayout provides layout) {
            content()
        }
    }
}
