package com.selrabex.timer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selrabex.timer.ui.adaptive.FoldPosture
import com.selrabex.timer.ui.adaptive.LocalGrowAdaptiveLayout

/**
 * Lays out a timer screen from LocalGrowAdaptiveLayout: badge over ring, then the optional
 * quick-adjust slot and the controls. One column by default; two panes side by side when
 * useTwoPaneTimer; in the tabletop posture the ring sits above the hinge and the controls below,
 * in the book posture left and right of it. [topPadding] is how far below the window top this
 * layout starts, so the hinge can be placed. The ring slot gets the largest diameter that fits.
 */
@Composable
fun AdaptiveTimerLayout(
    topPadding: Dp,
    isFullscreen: Boolean,
    badge: @Composable (compact: Boolean) -> Unit,
    ring: @Composable (maxDiameter: Dp) -> Unit,
    controls: @Composable (compact: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    hasQuickAdjust: Boolean = false,
    quickAdjust: (@Composable (compact: Boolean) -> Unit)? = null,
) {
    val adaptive = LocalGrowAdaptiveLayout.current
    val compact = adaptive.useCompactChrome
    val horizontalPadding = adaptive.horizontalPadding
    val verticalPadding = adaptive.timerVerticalPadding
    val gap = if (compact) 8.dp else 16.dp
    // Fullscreen lets the ring grow past the windowed cap.
    val ringCap = if (isFullscreen) 560.dp else 400.dp
    val quickAdjustSlot = if (hasQuickAdjust) quickAdjust else null

    val ringPane: @Composable (Modifier) -> Unit = { paneModifier ->
        Column(paneModifier, horizontalAlignment = Alignment.CenterHorizontally) {
            badge(compact)
            Spacer(Modifier.height(gap))
            RingBox(Modifier.weight(1f).fillMaxWidth(), ringCap, ring)
        }
    }
    val controlsPane: @Composable (Modifier) -> Unit = { paneModifier ->
        Column(
            paneModifier,
            verticalArrangement = Arrangement.spacedBy(gap, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            quickAdjustSlot?.invoke(compact)
            controls(compact)
        }
    }

    val contentModifier = modifier
        .fillMaxSize()
        .padding(horizontal = horizontalPadding, vertical = verticalPadding)
    when (val posture = adaptive.posture) {
        is FoldPosture.Tabletop -> Column(contentModifier) {
            // The hinge top is measured from the window top; this layout starts topPadding
            // plus its own vertical padding below it.
            val upperHeight = (posture.hingeTopDp - topPadding - verticalPadding).coerceAtLeast(0.dp)
            ringPane(Modifier.fillMaxWidth().height(upperHeight))
            Spacer(Modifier.height(posture.hingeHeightDp))
            controlsPane(Modifier.fillMaxWidth().weight(1f))
        }
        is FoldPosture.Book -> Row(contentModifier) {
            val leftWidth = (posture.hingeLeftDp - horizontalPadding).coerceAtLeast(0.dp)
            ringPane(Modifier.width(leftWidth).fillMaxHeight())
            Spacer(Modifier.width(posture.hingeWidthDp))
            controlsPane(Modifier.weight(1f).fillMaxHeight())
        }
        else -> if (adaptive.useTwoPaneTimer) {
            Row(contentModifier, horizontalArrangement = Arrangement.spacedBy(gap)) {
                ringPane(Modifier.weight(1f).fillMaxHeight())
                controlsPane(Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            Column(contentModifier, horizontalAlignment = Alignment.CenterHorizontally) {
                badge(compact)
                Spacer(Modifier.height(gap))
                RingBox(Modifier.weight(1f).fillMaxWidth(), ringCap, ring)
                if (quickAdjustSlot != null) {
                    Spacer(Modifier.height(gap))
                    quickAdjustSlot(compact)
                }
                Spacer(Modifier.height(gap))
                controls(compact)
            }
        }
    }
}

@Composable
private fun RingBox(
    modifier: Modifier,
    ringCap: Dp,
    ring: @Composable (maxDiameter: Dp) -> Unit,
) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        ring(minOf(maxWidth, maxHeight, ringCap))
    }
}
