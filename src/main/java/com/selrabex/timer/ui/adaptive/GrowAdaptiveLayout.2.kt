package com.selrabex.timer.ui.adaptive

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo

/**
 * Fallback for content composed outside ProvideGrowAdaptiveLayout, computed for a fixed 412 x 915
 * dp window with no folding feature.
 */
val DefaultGrowAdaptiveLayout: GrowAdaptiveLayout = AdaptiveLayoutCalculator.calculate(
    screenWidth = 412.dp,
    screenHeight = 915.dp,
)

/**
 * A static local does not track individual readers, so each new layout value recomposes all of the
 * provided content.
 */
val LocalGrowAdaptiveLayout = staticCompositionLocalOf { DefaultGrowAdaptiveLayout }

@Composable
fun ProvideGrowAdaptiveLayout(
    windowLayoutInfo: WindowLayoutInfo?,
    content: @Composable () -> Unit,
) {
    // Read outside BoxWithConstraints and used as a remember key, so the fold's pixel bounds are
    // converted again when density changes.
    val density = LocalDensity.current
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Only the first folding feature reported by the window is taken into account.
        val foldingMetrics = remember(windowLayoutInfo, density) {
            // A null windowLayoutInfo, or one with no folding feature, yields null metrics.
            windowLayoutInfo
                ?.displayFeatures
                ?.filterIsInstance<FoldingFeature>()
                ?.firstOrNull()
                ?.let { feature ->
                    with(density) {
                        // Fold bounds arrive in pixels and are converted to dp, the same unit as
                        // maxWidth and maxHeight.
                        FoldFeatureMetrics(
                            isHorizontal = feature.orientation == FoldingFeature.Orientation.HORIZONTAL,
                            isHalfOpened = feature.state == FoldingFeature.State.HALF_OPENED,
                            isSeparating = feature.isSeparating,
                            left = feature.bounds.left.toDp(),
                            top = feature.bounds.top.toDp(),
                            width = feature.bounds.width().toDp(),
                            height = feature.bounds.height().toDp(),
                        )
                    }
                }
        }
        // Recomputed only when the constraints or the fold metrics change.
        val layout = remember(maxWidth, maxHeight, foldingMetrics) {
            AdaptiveLayoutCalculator.calculate(
                screenWidth = maxWidth,
                screenHeight = maxHeight,
                foldingMetrics = foldingMetrics,
            )
        }
        CompositionLocalProvider(LocalGrowAdaptiveLayout provides layout) {
            content()
        }
    }
}
