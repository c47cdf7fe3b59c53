package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.screenshot.Screenshot
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes

// The first click only arms the confirmation; the second one starts the deletion.
private fun ScreenshotViewerDeleteClick(
    scope: CoroutineScope,
    confirmDelete: MutableState<Boolean>,
    onDeleted: (Screenshot) -> Unit,
    shot: Screenshot,
    status: MutableState<String>
) {
    if (!confirmDelete.value) {
        confirmDelete.value = true
    } else {
        scope.launch { ScreenshotViewerDelete(onDeleted, shot, confirmDelete, status) }
    }
}

private suspend fun ScreenshotViewerDelete(
    onDeleted: (Screenshot) -> Unit,
    shot: Screenshot,
    confirmDelete: MutableState<Boolean>,
    status: MutableState<String>
) {
    // Deletion runs on the IO dispatcher so the file operation doesn't block the caller's thread;
    // onDeleted runs afterwards back in the scope's context.
    val ok = withContext(Dispatchers.IO) { shot.delete() }
    if (ok) {
        onDeleted(shot)
    } else {
        // On failure the confirmation is disarmed, so the next click only arms it again instead of
        // retrying at once.
        status.value = "Не удалось удалить файл"
        confirmDelete.value = false
    }
}

@Composable
internal fun BoxScope.ScreenshotViewerContent(
    shot: Screenshot,
    prev: Screenshot?,
    onSelect: (Screenshot) -> Unit,
    next: Screenshot?,
    image: MutableState<ImageBitmap?>,
    failed: MutableState<Boolean>
) {
    // The clip rounds the image corners to the control shape.
    Box(
        Modifier
            .fillMaxSize()
            .clip(AlteraShapes.control),
        contentAlignment = Alignment.Center
    ) {
        // Read once into a local so the smart cast to non-null works; a MutableState value can't
        // be smart-cast.
        val bitmap = image.value
        // A loaded image wins over the failure flag; while loading, with neither set, the centre
        // stays empty.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = shot.path.fileName.toString(),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.High
            )
        } else if (failed.value) {
            Text("Не удалось открыть файл", color = AlteraColors.textMuted, fontSize = 13.sp)
        }
        // An arrow is shown only when a neighbour exists, so none appears at either end of the
        // list.
        if (prev != null) {
            ArrowButton(
                icon = Icons.Default.ChevronLeft,
                description = "Предыдущий",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(8.dp),
                onClick = { onSelect(prev) }
            )
        }
        if (next != null) {
            ArrowButton(
                icon = Icons.Default.ChevronRight,
                description = "Следующий",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(8.dp),
                onClick = { onSelect(next) }
            )
        }
    }
}
