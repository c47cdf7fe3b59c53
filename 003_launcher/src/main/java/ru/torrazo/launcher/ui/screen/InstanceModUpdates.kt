/*
 * Compose UI for checking an instance's mods for updates and applying them, all driven by one
 * ModUpdatesState. rememberModUpdatesState creates that state once per instance id and hands it
 * the composition's coroutine scope and a change callback. CheckUpdatesButton starts a check over
 * the given mod files, and ModUpdatesPanel renders whichever phase the state is in. The state's
 * busy flag is shared by every control, so while any operation runs the check, update-all,
 * per-item and hide actions in the update list are disabled together.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.nio.file.Path
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes

// --- Обновления модов ---

/** Состояние проверки/обновления модов сборки; пересоздаётся при смене id сборки. */
@Composable
fun rememberModUpdatesState(instance: Instance, onChanged: (Set<String>) -> Unit): ModUpdatesState {
    // The scope belongs to this composition and is cancelled when it leaves, so work the state
    // launches on it does not outlive the screen.
    val scope = rememberCoroutineScope()
    // The remembered lambda below is built only once per id; reading through this holder makes it
    // call the newest onChanged instead of the one from the first composition.
    val changed = rememberUpdatedState(onChanged)
    // Keyed only by id: a changed Instance object with the same id keeps the existing state and
    // the instance it was built with.
    return remember(instance.id) {
        ModUpdatesState(scope, instance) { changed.value(it) }
    }
}

/**
 * Кнопка «Проверить обновления». Активна, когда список модов
 * не пуст и не идёт другая операция.
 */
@Composable
fun CheckUpdatesButton(state: ModUpdatesState, files: List<Path>) {
    // Needs both no running operation and at least one file; an empty list keeps the button
    // disabled.
    DetailControlButton(
        label = if (state.phase == ModUpdatesState.Phase.Checking) "Проверяю…" else "Проверить обновления",
        icon = Icons.Filled.Refresh,
        enabled = !state.busy && files.isNotEmpty(),
        onClick = { state.check(files) },
    )
}

/**
 * Панель результата: показывается только когда есть сообщение
 * или список доступных обновлений; во время проверки ничего не выводит.
 */
@Composable
fun ModUpdatesPanel(
    state: ModUpdatesState,
    nameOf: (Path) -> String,
) {
    // Binding phase to a local lets the branches below smart-cast it and read text or items from
    // one consistent value.
    when (val phase = state.phase) {
        // Idle and Checking draw nothing; progress shows only in the button label.
        ModUpdatesState.Phase.Idle, ModUpdatesState.Phase.Checking -> Unit

        is ModUpdatesState.Phase.Message -> Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .glass(GlassLevel.INSET, AlteraShapes.control)
                .padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight makes the text take the remaining width so the close icon sits at the right
            // edge.
            Text(
                phase.text,
                color = AlteraColors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // Unlike the Ready panel, this hide action is not gated on busy.
            DetailIconAction(Icons.Filled.Close, "Скрыть") { state.dismiss() }
        }

        is ModUpdatesState.Phase.Ready -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .glass(GlassLevel.INSET, AlteraShapes.control)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count is the item list size, e.g. three items give "Есть обновления: 3".
                Text(
                    "Есть обновления: ${phase.items.size}",
                    color = AlteraColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                DetailPrimaryButton(
                    label = "Обновить все",
                    enabled = !state.busy,
                    onClick = { state.updateAll() },
                )
                Spacer(Modifier.width(4.dp))
                // Hiding is blocked while busy so the list cannot be dismissed mid-download.
                DetailIconAction(Icons.Filled.Close, "Скрыть", enabled = !state.busy) { state.dismiss() }
            }
            // One row per item; every row takes the same enabled flag, so a running update
            // disables the others too.
            phase.items.forEach { item ->
                UpdateRow(item, nameOf(item.update.path), enabled = !state.busy) {
                    state.updateOne(item)
                }
            }
        }
    }
}

@Composable
private fun UpdateRow(
    item: ModUpdatesState.Item,
    name: String,
    enabled: Boolean,
    onUpdate: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                name,
                color = AlteraColors.textPrimary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An error message replaces the version line, and the colour switches to the error
            // colour; without one it reads e.g. "1.2 → 1.3".
            Text(
                item.error ?: "${item.update.fromVersion} → ${item.update.toVersion}",
                color = if (item.error != null) AlteraColors.error else AlteraColors.textMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        // The label reflects this item's working flag, while enabling comes only from the caller's
        // shared busy state.
        DetailControlButton(
            label = if (item.working) "Качаю…" else "Обновить",
            enabled = enabled,
            onClick = onUpdate,
        )
    }
}
