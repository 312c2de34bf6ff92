/*
 * Shows a scrollable grid of WRC program cards, one per WrcGroup, and reports taps to the caller
 * through callbacks that receive the group's index field rather than its id or list position.
 * Column count, spacing and text density come from the adaptive-layout composition local, and
 * colours come from the palette local. A full-width hint row comes first and a full-width spacer
 * comes last. Between them, each card shows a name, a one-line summary built by describeGroup, and
 * START and EDIT buttons.
 */
package com.selrabex.timer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrabex.timer.engine.TimeFormat
import com.selrabex.timer.engine.WrcGroup
import com.selrabex.timer.ui.adaptive.FoldPosture
import com.selrabex.timer.ui.adaptive.LocalGrowAdaptiveLayout
import com.selrabex.timer.ui.components.GrowTopBar
import com.selrabex.timer.ui.theme.LocalGrowPalette

@Composable
fun WrcListScreen(
    groups: List<WrcGroup>,
    onStartGroup: (Int) -> Unit,
    onEditGroup: (Int) -> Unit,
    onBack: () -> Unit,
) {
    val palette = LocalGrowPalette.current
    val adaptive = LocalGrowAdaptiveLayout.current
    // Either flag makes the layout compact, which only shrinks fonts, card padding and the bottom
    // spacer; the grid's vertical content padding reads useCompactChrome alone.
    val compact = adaptive.useCompactChrome || adaptive.isNarrowWidth
    // GridCells.Fixed splits the width evenly, so two columns mean two equal-width cards per row.
    val columns = if (adaptive.useTwoColumnList) 2 else 1
    val posture = adaptive.posture
    // On a book-folded device keep the columns apart by at least the hinge width
    val hingeGap = if (posture is FoldPosture.Book) {
        // The gap has an 18dp floor: a 24dp hinge gives a 24dp gap and a 10dp hinge gives 18dp.
        // Every other posture uses 14dp.
        maxOf(posture.hingeWidthDp, 18.dp)
    } else {
        14.dp
    }

    // The Scaffold's inner padding keeps the grid clear of GrowTopBar, whose back action is the
    // only use of onBack here.
    Scaffold(
        topBar     = { GrowTopBar("WRC PROGRAMS", onBack) },
        containerColor = palette.bg,
    ) { pad ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .fillMaxSize()
                .background(palette.bg)
                .padding(pad)
                .displayCutoutPadding()
                .navigationBarsPadding(),
            contentPadding      = PaddingValues(
                horizontal = adaptive.horizontalPadding,
                vertical = if (adaptive.useCompactChrome) 8.dp else 12.dp,
            ),
            verticalArrangement   = Arrangement.spacedBy(adaptive.listItemSpacing),
            horizontalArrangement = Arrangement.spacedBy(hingeGap),
        ) {
            // maxLineSpan makes the hint fill a whole row in both the one-column and two-column
            // layouts, so the first card always starts on the next row.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "Tap card to Start \u2022 EDIT to customize",
                    color = palette.textSecondary,
                    fontSize = if (compact) 12.sp else 13.sp,
                    modifier = Modifier.padding(bottom = 2.dp),
                )
            }
            // Items are keyed by id so Compose keeps each card's state when the list reorders. Ids
            // must be unique within groups, since duplicate keys make the lazy grid throw.
            items(groups, key = { it.id }) { g ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onStartGroup(g.index) },
                    colors    = CardDefaults.cardColors(containerColor = palette.surface),
                    shape     = RoundedCornerShape(12.dp),
                    elevation = CardDefaults.cardElevation(2.dp),
                ) {
                    Row(
                        modifier = Modifier.padding(
                            horizontal = if (compact) 12.dp else 14.dp,
                            vertical = if (compact) 10.dp else 12.dp,
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                g.name.ifBlank { "Program ${g.index + 1}" },
                                color      = palette.textPrimary,
                                fontSize   = if (compact) 14.sp else 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                describeGroup(g),
                                color    = palette.textSecondary,
                                fontSize = if (compact) 11.sp else 12.sp,
                                modifier = Modifier.padding(top = 3.dp),
                            )
                        }
                        TextButton(onClick = { onStartGroup(g.index) }) {
                            Text(
                                "START",
                                color        = palette.textPrimary,
                                fontWeight   = FontWeight.Bold,
                                fontFamily   = FontFamily.Monospace,
                                letterSpacing = 0.6.sp,
                                fontSize = if (compact) 12.sp else 13.sp,
                            )
                        }
                        // EDIT sits inside the clickable card, but its own click handler takes the
                        // tap, so pressing it edits instead of starting.
                        TextButton(onClick = { onEditGroup(g.index) }) {
                            Text("EDIT", color = palette.textSecondary, fontSize = if (compact) 10.sp else 11.sp)
                        }
                    }
                }
            }
            // This full-width spacer leaves room below the last row of cards.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Spacer(Modifier.height(if (compact) 10.dp else 16.dp))
            }
        }
    }
}

/**
 * The phase summary is chosen only when useMultiPhase is set and segments is non-empty. For
 * example, 3 segments and 5 rounds give "3 Phases • 5 Rds". A multi-phase group with no segments
 * falls through to the training/rest form.
 */
private fun describeGroup(g: WrcGroup): String = when {
    g.useMultiPhase && g.segments.isNotEmpty() ->
        "${g.segments.size} Phases \u2022 ${g.rounds} Rds"

    else -> {
        val t   = TimeFormat.formatDurationCompact(g.trainingSec)
        // Any restSec of zero or below shows "No Rest", so a group with 8 rounds and no rest reads
        // "<training> / No Rest × 8".
        val r   = if (g.restSec > 0) TimeFormat.formatDurationCompact(g.restSec) else "No Rest"
        "$t / $r \u00d7 ${g.rounds}"
    }
}
