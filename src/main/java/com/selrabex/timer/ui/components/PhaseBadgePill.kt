package com.selrabex.timer.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Rounded pill naming the current phase or status, filled with its accent colour. */
@Composable
fun PhaseBadgePill(
    label: String,
    accentColor: Color,
    contentColor: Color,
    compact: Boolean = false,
) {
    Surface(shape = CircleShape, color = accentColor) {
        Text(
            text = label,
            color = contentColor,
            fontSize = if (compact) 12.sp else 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(
                horizontal = if (compact) 12.dp else 18.dp,
                vertical = if (compact) 4.dp else 7.dp,
            ),
        )
    }
}
