package com.selrabex.timer.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrabex.timer.ui.theme.LocalGrowPalette

/** Small step/preset chip. Emphasized chips take the accent colour for their label and border. */
@Composable
fun QuickChipButton(
    label: String,
    onClick: () -> Unit,
    emphasize: Boolean = false,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGrowPalette.current
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = if (compact) 36.dp else 44.dp),
        shape = RoundedCornerShape(if (compact) 10.dp else 12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = palette.surfaceAlt,
            contentColor = if (emphasize) palette.accent else palette.textPrimary,
        ),
        border = BorderStroke(1.dp, if (emphasize) palette.accent.copy(alpha = 0.6f) else palette.border),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
    ) {
        Text(
            text = label,
            fontSize = if (compact) 13.sp else 15.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
}
