/*
 * Builds two composable lambdas for a settings screen: one emits three label/value rows into the
 * caller's Column, the other a one-line saved notice for AnimatedVisibility content. Each needs
 * its receiver scope supplied by the caller and keeps no state.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import ru.torrazo.launcher.system.AppVersion
import ru.torrazo.launcher.ui.theme.AlteraColors

/**
 * Every row pairs fillMaxWidth with SpaceBetween, so the label sits at the left edge and the value
 * at the right; Top alignment keeps both level if a value wraps.
 */
internal val versionInfoRows: (@androidx.compose.runtime.Composable ColumnScope.() -> Unit) = {
    // Версия
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text("Версия", color = AlteraColors.textSecondary, fontSize = 13.sp)
        // AppVersion.current is read again on each composition.
        Text(
            text = AppVersion.current,
            color = AlteraColors.textPrimary,
            fontSize = 13.sp,
        )
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text("Kotlin", color = AlteraColors.textSecondary, fontSize = 13.sp)
        // These values are literal strings, not read at runtime.
        Text("2.3.21", color = AlteraColors.textPrimary, fontSize = 13.sp)
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text("Compose", color = AlteraColors.textSecondary, fontSize = 13.sp)
        Text("1.7.3", color = AlteraColors.textPrimary, fontSize = 13.sp)
    }
}

internal val savedIndicator: (@androidx.compose.runtime.Composable AnimatedVisibilityScope.() -> Unit) = {
    Text(
        "Сохранено ✓", color = AlteraColors.textMuted, fontSize = 12.sp,
        maxLines = 1,
    )
}
