package ru.torrazo.launcher.ui.component

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowScope
import ru.torrazo.launcher.ui.theme.AlteraColors

/**
 * Заголовок окна без рамки: за полосу окно перетаскивается, двойной щелчок
 * разворачивает или восстанавливает его; справа — свернуть, развернуть, закрыть.
 */
@Composable
fun WindowScope.TitleBar(
    window: ComposeWindow,
    onMinimize: () -> Unit,
    onToggleMaximize: () -> Unit,
    onClose: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().height(36.dp), verticalAlignment = Alignment.CenterVertically) {
        // The drag area's own handler sits inside and sees the press before the double-tap
        // detector consumes it, so both dragging and double-click work.
        WindowDraggableArea(
            Modifier.weight(1f).fillMaxHeight()
                .pointerInput(Unit) { detectTapGestures(onDoubleTap = { onToggleMaximize() }) },
        ) {
            Box(
                Modifier.fillMaxWidth().fillMaxHeight().padding(start = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(window.title, color = AlteraColors.textSecondary, fontSize = 12.sp)
            }
        }
        TitleButton(Icons.Filled.Remove, "Свернуть", onMinimize)
        TitleButton(Icons.Filled.CropSquare, "Развернуть", onToggleMaximize)
        TitleButton(Icons.Filled.Close, "Закрыть", onClose)
    }
}

@Composable
private fun TitleButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp)) {
        Icon(icon, contentDescription = description, tint = AlteraColors.textSecondary, modifier = Modifier.size(16.dp))
    }
}
