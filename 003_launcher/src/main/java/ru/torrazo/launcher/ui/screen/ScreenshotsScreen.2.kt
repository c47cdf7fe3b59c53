package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.torrazo.launcher.screenshot.Screenshot
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface
import ru.torrazo.launcher.ui.theme.AlteraColors

/**
 * Card for one screenshot; showInstance is only passed through to ShotCardBody.
 */
@Composable
private fun ShotCard(
    shot: Screenshot,
    showInstance: Boolean,
    onClick: () -> Unit,
) {
    val thumb = rememberThumbnail(shot)
    // The whole surface is the click target; ShotCardBody is given no click handler.
    GlassSurface(modifier = Modifier.fillMaxWidth(), level = GlassLevel.CARD, onClick = onClick) {
        ShotCardBody(thumb, shot, showInstance)
    }
}

@Composable
private fun EmptyState() {
    GlassSurface(modifier = Modifier.fillMaxWidth(), level = GlassLevel.CARD, contentPadding = PaddingValues(28.dp)) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Скриншоты не найдены",
                style = MaterialTheme.typography.titleSmall,
                color = AlteraColors.TextHigh,
            )
            Spacer(Modifier.height(6.dp))
            // TextAlign.Center is needed because the Column only centres the Text box; without it
            // the wrapped lines of this long hint would stay start-aligned.
            Text(
                "Сделайте скриншот в игре с Altera HUD или во время захвата — он появится здесь",
                style = MaterialTheme.typography.bodySmall,
                color = AlteraColors.TextMid,
                textAlign = TextAlign.Center,
            )
        }
    }
}
