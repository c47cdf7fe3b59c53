package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.Desktop
import ru.torrazo.launcher.screenshot.Screenshot
import ru.torrazo.launcher.ui.glass.GlassButton
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.sectionTitleStyle

@Composable
private fun ActionButton(
    label: String,
    icon: ImageVector,
    primary: Boolean = false,
    tint: Color = Color.Unspecified,
    onClick: () -> Unit,
) = GlassButton(
    onClick = onClick,
    modifier = Modifier,
    primary = primary,
    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
) {
    // Color.Unspecified means the icon and text inherit the button's content color.
    val effectiveTint = if (tint != Color.Unspecified) tint else LocalContentColor.current
    Icon(icon, null, tint = effectiveTint, modifier = Modifier.size(16.dp))
    Text(label, color = effectiveTint, fontSize = 13.sp, lineHeight = 13.sp, maxLines = 1)
}

/** Полноэкранный просмотр одного скриншота + копирование/открыть/удалить. */
@Composable
private fun ScreenshotViewer(
    shot: Screenshot,
    list: List<Screenshot>,
    onSelect: (Screenshot) -> Unit,
    onClose: () -> Unit,
    onDeleted: (Screenshot) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val index = list.indexOf(shot)
    // getOrNull gives null past either end, which disables navigation in that direction.
    val prev = list.getOrNull(index - 1)
    val next = list.getOrNull(index + 1)
    // Any failure while probing desktop support counts as unsupported, which hides the delete
    // button. The probe runs once per composition.
    val canTrash = remember { runCatching { Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH) }.getOrDefault(false) }

    // These states are keyed on shot, so switching screenshots resets the image, error flag,
    // status and pending delete confirmation.
    var image by remember(shot) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(shot) { mutableStateOf(false) }
    var status by remember(shot) { mutableStateOf<String?>(null) }
    var confirmingDelete by remember(shot) { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // Decoding runs on IO, and a null result marks the load as failed. A new shot cancels the
    // previous load.
    LaunchedEffect(shot) {
        val img = withContext(Dispatchers.IO) { loadImage(shot) }
        image = img; failed = img == null
    }
    // A status message clears after 2.5 s. Setting a different message restarts the timer because
    // the effect is keyed on its value.
    LaunchedEffect(status) { if (status != null) { delay(2500); status = null } }
    // The delete confirmation expires after 3 s, so the second click must come within that window.
    LaunchedEffect(confirmingDelete) { if (confirmingDelete) { delay(3000); confirmingDelete = false } }
    // Focus is requested once so Escape and the arrow keys work without clicking first. A failed
    // request is ignored.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Column(
        Modifier
            .fillMaxSize()
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (e.key) {
                    Key.Escape -> { onClose(); true }
                    // At either end of the list the arrow key is left unconsumed and propagates.
                    Key.DirectionLeft -> { prev?.let(onSelect); prev != null }
                    Key.DirectionRight -> { next?.let(onSelect); next != null }
                    else -> false
                }
            }
            .padding(start = glassGap, top = 10.dp, end = 22.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(glassGap),
    ) {
        Row(Modifier.padding(start = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ActionButton("Все скриншоты", Icons.AutoMirrored.Filled.ArrowBack, onClick = onClose)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(formatDate(shot.modifiedAt), maxLines = 1, style = sectionTitleStyle)
                Text("${shot.instanceName} · ${shot.path.fileName}", color = AlteraColors.textMuted, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // The position counter is hidden when there is only one screenshot.
            if (list.size > 1) Text("${index + 1} из ${list.size}", color = AlteraColors.textMuted, fontSize = 13.sp)
        }

        GlassSurface(Modifier.fillMaxWidth().weight(1f), GlassLevel.CARD, padding = PaddingValues(10.dp)) {
            viewerContent(
                shot = shot, prev = prev, next = next,
                image = image, failed = failed, onSelect = onSelect,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ActionButton("Копировать", Icons.Filled.ContentCopy, primary = true) {
                scope.launch { copyToClipboard(shot, setStatus = { status = it }) }
            }
            ActionButton("Открыть папку", Icons.Filled.FolderOpen) {
                scope.launch(Dispatchers.IO) { openFolder(shot) }
            }
            if (canTrash) {
                ActionButton(
                    label = if (confirmingDelete) "Точно в корзину?" else "Удалить",
                    icon = Icons.Filled.Delete,
                    tint = if (confirmingDelete) AlteraColors.error else AlteraColors.textSecondary,
                ) {
                    // The first click only arms the confirmation; the second click deletes.
                    if (!confirmingDelete) confirmingDelete = true
                    else scope.launch { deleteShot(shot, setStatus = { status = it }, onDeleted = onDeleted) }
                }
            }
            // The spacer pushes the status text to the far end of the row.
            Spacer(Modifier.weight(1f))
            status?.let { Text(it, color = AlteraColors.textSecondary, fontSize = 13.sp, maxLines = 1) }
        }
    }
}
