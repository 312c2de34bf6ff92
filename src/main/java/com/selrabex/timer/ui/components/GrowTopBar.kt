package com.selrabex.timer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrabex.timer.ui.adaptive.LocalGrowAdaptiveLayout
import com.selrabex.timer.ui.theme.LocalGrowPalette

/** Back arrow, one-line title and optional trailing actions, below the status bar. */
@Composable
fun GrowTopBar(
    title: String,
    onBack: () -> Unit,
    trailingActions: @Composable RowScope.() -> Unit = {},
) {
    val palette = LocalGrowPalette.current
    val compact = LocalGrowAdaptiveLayout.current.useCompactChrome
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.bg)
            .statusBarsPadding()
            .height(if (compact) 48.dp else 60.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = if (compact) Modifier.size(38.dp) else Modifier) {
            Icon(
                Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = "Back",
                tint = palette.textPrimary,
                modifier = if (compact) Modifier.size(20.dp) else Modifier,
            )
        }
        Text(
            text = title,
            color = palette.textPrimary,
            fontSize = if (compact) 15.sp else 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(start = 4.dp),
        )
        trailingActions()
    }
}
