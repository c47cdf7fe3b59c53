/*
 * Shows a dialog, with the game running, that asks whether to minimize the launcher to the tray or
 * close it, and reports the choice through callbacks.
 */
package ru.torrazo.launcher.ui.component

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.theme.AlteraShapes

/**
 * The dialog never hides itself, so the caller must stop composing it from each callback.
 */
@Composable
fun CloseWhilePlayingDialog(
    onMinimize: () -> Unit,
    onClose: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Minimizing sits in the confirm slot as the primary action, and closing sits in the dismiss
    // slot; tapping outside calls only onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onMinimize) { Text("Свернуть в трей") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Закрыть лаунчер") } },
        title = { Text("Игра запущена") },
        text = { Text("Игра работает, а лаунчер открыт и сам запускает загрузку. Свернуть его в трей или закрыть полностью?") },
        // Стеклянное окно: прозрачный контейнер поверх glass-модификатора
        // с той же формой карточки.
        modifier = Modifier.glass(GlassLevel.CARD, AlteraShapes.card),
        containerColor = Color.Transparent,
        shape = AlteraShapes.card,
    )
}
