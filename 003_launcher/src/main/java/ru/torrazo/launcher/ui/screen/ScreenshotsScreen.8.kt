package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torrazo.launcher.ui.theme.AlteraColors

// Content drawn inside the glass surface of the action button, the arrow button and the filter chip.
@Composable
private fun BoxScope.ActionButtonContent(
    primary: Boolean,
    tint: Color,
    icon: ImageVector,
    label: String,
) = Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp)
) {
    // Primary buttons ignore the tint and always use the primary text colour.
    val color = if (primary) AlteraColors.textPrimary else tint
    // The icon has no content description because the label next to it already gives the button
    // its accessible name. The icon and label share one colour.
    Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), color)
    Text(
        text = label,
        color = color,
        fontSize = 13.sp,
        fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Medium,
    )
}

/**
 * The arrow button has no text, so the icon carries the description for accessibility. It is
 * centred in the box.
 */
@Composable
private fun BoxScope.ArrowButtonContent(icon: ImageVector, description: String) =
    Icon(
        icon,
        contentDescription = description,
        modifier = Modifier.size(22.dp).align(Alignment.Center),
        tint = AlteraColors.textPrimary,
    )

/**
 * Selection changes both colour and weight, and a single line keeps the chip's height fixed.
 */
@Composable
private fun BoxScope.FilterChipContent(label: String, selected: Boolean) =
    Text(
        text = label,
        color = if (selected) AlteraColors.textPrimary else AlteraColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
    )
