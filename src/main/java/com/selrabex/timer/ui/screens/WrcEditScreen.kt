/*
 * Edits one WrcGroup by copying its fields into remembered Compose state, showing them as stepper
 * cards in a lazy grid, and passing a validated copy to the save callbacks. Each stepper click
 * changes one state value and clamps it to its range right away; edited() only rebuilds a group
 * from that state when a bottom-bar button is pressed. The state is keyed on the incoming group,
 * and show() overwrites it for the reset path, where the caller receives the group index plus a
 * callback to hand back the reset group. Segment cards and the add button are composed only while
 * multi-phase is on.
 */
package com.selrabex.timer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrabex.timer.engine.AppSettings
import com.selrabex.timer.engine.IntervalSegment
import com.selrabex.timer.engine.MAX_PREP_SEC
import com.selrabex.timer.engine.MAX_ROUNDS
import com.selrabex.timer.engine.MAX_TIMER_SEC
import com.selrabex.timer.engine.Presets
import com.selrabex.timer.engine.SegmentPhase
import com.selrabex.timer.engine.TimeFormat
import com.selrabex.timer.engine.WrcGroup
import com.selrabex.timer.ui.adaptive.FoldPosture
import com.selrabex.timer.ui.adaptive.LocalGrowAdaptiveLayout
import com.selrabex.timer.ui.components.GrowTopBar
import com.selrabex.timer.ui.components.QuickChipButton
import com.selrabex.timer.ui.theme.LocalGrowPalette

/**
 * Both save callbacks receive edited(), so they get the validated group rather than the raw state.
 * onResetGroup receives the group index and a callback; the screen shows whatever group is passed
 * to that callback.
 */
@Composable
fun WrcEditScreen(
    group: WrcGroup,
    settings: AppSettings,
    onSave: (WrcGroup) -> Unit,
    onSaveAndStart: (WrcGroup) -> Unit,
    onResetGroup: (Int, (WrcGroup) -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    // LocalGrowPalette is provided by GrowTheme; without a provider above this screen it falls
    // back to the dark palette.
    val palette = LocalGrowPalette.current
    // One colour set is shared by the name field and every segment label field.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = palette.textPrimary,
        unfocusedTextColor = palette.textPrimary,
        focusedBorderColor = palette.accent,
        unfocusedBorderColor = palette.border,
        focusedLabelColor = palette.accent,
        unfocusedLabelColor = palette.textSecondary,
    )
    val adaptive = LocalGrowAdaptiveLayout.current
    // When either flag is set, this screen uses smaller paddings, fonts, spacing and chips
    // throughout.
    val compact = adaptive.useCompactChrome || adaptive.isNarrowWidth
    val posture = adaptive.posture
    // In book posture the gap between grid columns is never narrower than the hinge: a 24 dp hinge
    // gives 24 dp and a 0 dp hinge gives 18 dp. Every other posture uses 14 dp.
    val hingeGap = if (posture is FoldPosture.Book) maxOf(posture.hingeWidthDp, 18.dp) else 14.dp

    // Keyed on the group, so a newly stored group (after a save or reset) replaces the edits.
    var name by remember(group) { mutableStateOf(group.name) }
    var trainingSec by remember(group) { mutableIntStateOf(group.trainingSec) }
    var restSec by remember(group) { mutableIntStateOf(group.restSec) }
    var rounds by remember(group) { mutableIntStateOf(group.rounds) }
    // Null means the group has no prep of its own and the global prep from settings applies.
    var prepSec by remember(group) { mutableStateOf(group.prepSec) }
    var useMultiPhase by remember(group) { mutableStateOf(group.useMultiPhase) }
    // This is replaced with a new list on every change (mapIndexed, filterIndexed, plus), and the
    // state only notices an assignment.
    var segments by remember(group) { mutableStateOf(group.segments) }

    // remember compares its key with equals, so a reset group equal to the current one would not
    // replace the edits; this writes every field directly.
    fun show(g: WrcGroup) {
        name = g.name
        trainingSec = g.trainingSec
        restSec = g.restSec
        rounds = g.rounds
        prepSec = g.prepSec
        useMultiPhase = g.useMultiPhase
        segments = g.segments
    }

    // Every save goes through the same bounds as stored groups.
    fun edited(): WrcGroup = Presets.validateWrcGroup(
        group.copy(
            name = name,
            trainingSec = trainingSec,
            restSec = restSec,
            rounds = rounds,
            prepSec = prepSec,
            useMultiPhase = useMultiPhase,
            segments = segments,
        ),
        group.index,
    )

    // Only the element at i passes through change. An index outside the list leaves every element
    // as it is, but a new list is still assigned.
    fun updateSegment(i: Int, change: (IntervalSegment) -> IntervalSegment) {
        segments = segments.mapIndexed { j, s -> if (j == i) change(s) else s }
    }

    Scaffold(
        topBar = { GrowTopBar("EDIT WRC ${group.index}", onBack) },
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.bg)
                    .navigationBarsPadding()
                    .padding(horizontal = adaptive.horizontalPadding, vertical = if (compact) 8.dp else 12.dp),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            ) {
                // Passing show as the callback lets the caller push the reset group straight into
                // the edit state.
                QuickChipButton("RESET", { onResetGroup(group.index) { show(it) } }, compact = compact, modifier = Modifier.weight(1f))
                // edited() runs at click time, so it reads the values current at that moment.
                QuickChipButton("SAVE", { onSave(edited()) }, compact = compact, modifier = Modifier.weight(1f))
                // Weights 1 : 1 : 1.4 share the width left after spacing, so this button is 40 %
                // wider than each of the other two.
                QuickChipButton("SAVE & START", { onSaveAndStart(edited()) }, true, compact = compact, modifier = Modifier.weight(1.4f))
            }
        },
        containerColor = palette.bg,
    ) { pad ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (adaptive.useTwoColumnList) 2 else 1),
            modifier = Modifier
                .fillMaxSize()
                .background(palette.bg)
                .padding(pad)
                .displayCutoutPadding(),
            contentPadding = PaddingValues(
                horizontal = adaptive.horizontalPadding,
                vertical = if (compact) 10.dp else 14.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(adaptive.listItemSpacing),
            horizontalArrangement = Arrangement.spacedBy(hingeGap),
        ) {
            // maxLineSpan makes the name card fill a whole row, even in two-column mode.
            item(span = { GridItemSpan(maxLineSpan) }) {
                EditCard(compact) {
                    OutlinedTextField(
                        value = name,
                        // Stored names are cut to 20 characters, so input stops there too.
                        onValueChange = { name = it.take(20) },
                        label = { Text("Name") },
                        singleLine = true,
                        colors = fieldColors,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            item {
                StepperCard("Training", TimeFormat.formatDurationCompact(trainingSec), palette.training, compact,
                    listOf("-1m" to -60, "-10s" to -10, "+10s" to 10, "+1m" to 60)) {
                    // The value is clamped after the step is added: 5 s with "-10s" gives -5,
                    // which becomes 1.
                    trainingSec = (trainingSec + it).coerceIn(1, MAX_TIMER_SEC)
                }
            }
            item {
                // Rest, unlike training, may reach 0, and 0 is shown as "No Rest".
                StepperCard("Rest", if (restSec > 0) TimeFormat.formatDurationCompact(restSec) else "No Rest", palette.rest, compact,
                    listOf("-1m" to -60, "-10s" to -10, "+10s" to 10, "+1m" to 60)) {
                    restSec = (restSec + it).coerceIn(0, MAX_TIMER_SEC)
                }
            }
            item {
                StepperCard("Rounds", "$rounds", palette.accent, compact,
                    listOf("-5" to -5, "-1" to -1, "+1" to 1, "+5" to 5)) {
                    // With 3 rounds, "-5" gives -2, which is clamped to 1.
                    rounds = (rounds + it).coerceIn(1, MAX_ROUNDS)
                }
            }
            item {
                // A step from the global prep starts at the global value and gives the group its own.
                val prepLabel = when (val p = prepSec) {
                    // Null shows the settings value, so the label follows any change to the global
                    // prep.
                    null -> "GLOBAL ${settings.prepDurationSec}s"
                    // 0 means the group's own prep is switched off, which is different from null.
                    0 -> "OFF"
                    else -> "${p}s"
                }
                StepperCard("Prep", prepLabel, palette.prep, compact,
                    listOf("-5s" to -5, "-1s" to -1, "+1s" to 1, "+5s" to 5),
                    trailing = { QuickChipButton("GLOBAL", { prepSec = null }, prepSec == null, compact = true) }) {
                    // With the global prep at 10 and prepSec null, "+5" stores 15 as the group's
                    // own value. From that point on, steps start from 15.
                    prepSec = ((prepSec ?: settings.prepDurationSec) + it).coerceIn(0, MAX_PREP_SEC)
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Toggling leaves the segments untouched, so switching back on restores them, and
                // edited() saves them in either state.
                EditCard(compact, onClick = { useMultiPhase = !useMultiPhase }) {
                    HeaderRow("Multi-Phase", if (useMultiPhase) "ON" else "OFF", if (useMultiPhase) palette.training else palette.textSecondary, compact)
                }
            }
            if (useMultiPhase) {
                // The grid items have no keys, so each item is tied to its position, and i is
                // captured when the item is composed.
                segments.forEachIndexed { i, seg ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // isTraining is read once per composition from the segment's current
                        // phase.
                        val isTraining = seg.phase == SegmentPhase.TRAINING
                        EditCard(compact) {
                            OutlinedTextField(
                                value = seg.label,
                                onValueChange = { v -> updateSegment(i) { it.copy(label = v.take(20)) } },
                                label = { Text("Segment ${i + 1}") },
                                singleLine = true,
                                colors = fieldColors,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            HeaderRow(
                                if (isTraining) "TRAINING" else "REST",
                                TimeFormat.formatDurationCompact(seg.durationSec),
                                if (isTraining) palette.training else palette.rest,
                                compact,
                            )
                            ChipRow(compact, listOf("-1m" to -60, "-10s" to -10, "+10s" to 10, "+1m" to 60)) { d ->
                                // A training segment lasts at least 1 s; a rest segment may be 0.
                                updateSegment(i) { it.copy(durationSec = (it.durationSec + d).coerceIn(if (isTraining) 1 else 0, MAX_TIMER_SEC)) }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp)) {
                                // Switching to training raises a 0 s duration to 1 s to keep the
                                // training minimum. Switching to rest keeps the duration as it is.
                                QuickChipButton(if (isTraining) "TO REST" else "TO TRAINING", {
                                    updateSegment(i) {
                                        if (isTraining) it.copy(phase = SegmentPhase.REST)
                                        else it.copy(phase = SegmentPhase.TRAINING, durationSec = it.durationSec.coerceAtLeast(1))
                                    }
                                }, compact = compact, modifier = Modifier.weight(1f))
                                // At least one segment stays.
                                if (segments.size > 1) {
                                    // This removes by position. It is offered only while more than
                                    // one segment exists, so the list never becomes empty through
                                    // this button.
                                    QuickChipButton("REMOVE", { segments = segments.filterIndexed { j, _ -> j != i } }, compact = compact, modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
                // Presets.validateSegments keeps only six segments.
                if (segments.size < 6) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        QuickChipButton("+ ADD SEGMENT", {
                            // n is the new list size, so labels count all segments by position.
                            // With two segments ending in REST, the new one is "Training 3".
                            val n = segments.size + 1
                            // Alternates with the last segment, starting from the group's own times.
                            segments = segments + if (segments.lastOrNull()?.phase == SegmentPhase.TRAINING) {
                                IntervalSegment("Rest $n", SegmentPhase.REST, restSec)
                            } else {
                                IntervalSegment("Training $n", SegmentPhase.TRAINING, trainingSec)
                            }
                        }, compact = compact, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

/**
 * When onClick is null, the card does not handle clicks.
 */
@Composable
private fun EditCard(compact: Boolean, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val palette = LocalGrowPalette.current
    val shape = RoundedCornerShape(if (compact) 16.dp else 20.dp)
    // The border is drawn before the clip, and the clip comes before clickable, so the press
    // indication is cut to the rounded shape.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, palette.border.copy(alpha = 0.6f), shape)
            .clip(shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = shape,
        color = palette.surface,
    ) {
        Column(
            modifier = Modifier.padding(if (compact) 12.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
            content = content,
        )
    }
}

@Composable
private fun HeaderRow(title: String, value: String, valueColor: Color, compact: Boolean) {
    val palette = LocalGrowPalette.current
    // SpaceBetween puts the title at the left edge and the value pill at the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = palette.textPrimary, fontSize = if (compact) 15.sp else 17.sp, fontWeight = FontWeight.Bold)
        Surface(shape = CircleShape, color = palette.surfaceAlt) {
            // maxLines = 1 keeps long values such as "GLOBAL 10s" on a single line inside the
            // pill.
            Text(
                value,
                modifier = Modifier.padding(horizontal = if (compact) 12.dp else 14.dp, vertical = if (compact) 4.dp else 6.dp),
                color = valueColor,
                fontSize = if (compact) 15.sp else 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun ChipRow(compact: Boolean, steps: List<Pair<String, Int>>, onStep: (Int) -> Unit) {
    // Each chip has weight 1, so every step button is the same width whatever its label.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip sends its own delta to onStep, and the caller applies and clamps it.
        steps.forEach { (label, delta) ->
            QuickChipButton(label, { onStep(delta) }, true, compact = compact, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * onStep is the last parameter, so callers can pass the step handler as a trailing lambda after
 * the optional trailing content.
 */
@Composable
private fun StepperCard(
    title: String,
    value: String,
    valueColor: Color,
    compact: Boolean,
    steps: List<Pair<String, Int>>,
    trailing: (@Composable () -> Unit)? = null,
    onStep: (Int) -> Unit,
) {
    EditCard(compact) {
        HeaderRow(title, value, valueColor, compact)
        ChipRow(compact, steps, onStep)
        // The trailing content goes below the chips and appears only when it is given.
        trailing?.invoke()
    }
}
