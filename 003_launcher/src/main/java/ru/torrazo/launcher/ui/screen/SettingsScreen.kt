/*
 * Renders the launcher's settings page and saves edits to LauncherConfig without a save button. It
 * holds two copies of the config. stored is what ConfigStore last loaded or wrote, and draft is
 * what the controls show. Every control goes through edit, which records the block name and
 * replaces draft with a modified copy. rememberDebouncedSave watches draft and, once edits pause,
 * writes it, moves stored forward and marks the edited block so that block's SettingsBlock shows
 * its saved indicator. The repair panel runs its check on the IO dispatcher and reports through
 * two state holders it shares with repairInstances.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.model.LauncherConfig
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface
import ru.torrazo.launcher.ui.glass.enterRise
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.eyebrowStyle
import ru.torrazo.launcher.ui.theme.screenTitleStyle
import ru.torrazo.launcher.ui.theme.sectionTitleStyle

/** Пауза перед записью настроек: серия щелчков сохраняется одной записью. */
private const val SAVE_DEBOUNCE_MS = 600L

/** Качество интерфейса: значение в конфиге → подпись (App читает его при старте). */
private val UI_QUALITIES = listOf("auto" to "Авто", "full" to "Полное", "medium" to "Среднее", "economy" to "Экономное")

/** Экран «Настройки»: флаги LauncherConfig, починка сборки, версии. */
@Composable
fun SettingsScreen() {
    // remember keeps the result, so the config is loaded only on first composition. After that it
    // changes only inside the save callback, so it reflects the last write rather than what the
    // controls show.
    var stored by remember { mutableStateOf(ConfigStore.load()) }
    // Starts equal to stored. The controls read and replace it, and rememberDebouncedSave compares
    // it with stored to decide whether a write is due.
    var draft by remember { mutableStateOf(stored) }
    // Name of the block edited most recently, set by edit before each change. If edits in two
    // blocks fall within one debounce window, one write covers both and only the later block gets
    // the saved mark.
    var block by remember { mutableStateOf("") }
    // Shared by all the SettingsBlock calls, each of which compares the block recorded here with
    // its own title.
    val marks = remember { SaveMarks() }
    // The callback runs only after draft has held still for SAVE_DEBOUNCE_MS and differs from
    // stored. For example, switching closeOnLaunch on and back off within 600 ms leaves draft
    // equal to stored, so nothing is written and no block is marked. The file is written first and
    // stored catches up after, so later comparisons see the saved value.
    rememberDebouncedSave(draft, stored) { cfg ->
        ConfigStore.save(cfg)
        stored = cfg
        marks.mark(block)
    }
    // change receives draft as read when the lambda runs, so each edit builds on the newest config
    // rather than on the one captured when the control was composed.
    val edit = { b: String, change: (LauncherConfig) -> LauncherConfig -> block = b; draft = change(draft) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = glassGap, top = 10.dp, end = 22.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(glassGap),
    ) {
        Column(Modifier.enterRise(1).padding(start = 4.dp)) {
            Text("Настройки", style = screenTitleStyle)
            Text("Меняются сразу и сохраняются сами", style = eyebrowStyle.copy(fontSize = 13.sp))
        }
        // The title is also the key for the saved mark, so the string passed here must match the
        // one every control in the block passes to edit.
        SettingsBlock("Игра", marks, 2) {
            Toggle("Свернуть лаунчер после запуска игры", draft.closeOnLaunch) { v -> edit("Игра") { it.copy(closeOnLaunch = v) } }
            Toggle("Открывать консоль при запуске", draft.showConsole) { v -> edit("Игра") { it.copy(showConsole = v) } }
            Toggle("Не выбирать видеокарту принудительно", draft.disableGpuForce) { v -> edit("Игра") { it.copy(disableGpuForce = v) } }
            // The path is stored trimmed, so input of only spaces is saved as empty, which the
            // label describes as using the launcher's own Java.
            SettingField("Java для всех сборок (пусто — своя у лаунчера)", draft.javaPath, Modifier.fillMaxWidth()) { v ->
                edit("Игра") { it.copy(javaPath = v.trim()) }
            }
        }
        SettingsBlock("Обновления", marks, 3) {
            Toggle("Проверять обновления лаунчера", draft.checkUpdates) { v -> edit("Обновления") { it.copy(checkUpdates = v) } }
            Toggle("Скачивать обновления сразу", draft.autoDownloadUpdates) { v -> edit("Обновления") { it.copy(autoDownloadUpdates = v) } }
            Toggle("Качать только изменения (дельта)", draft.deltaUpdates) { v -> edit("Обновления") { it.copy(deltaUpdates = v) } }
        }
        SettingsBlock("Интерфейс и сервисы", marks, 4) {
            Text("Качество интерфейса (после перезапуска)", color = AlteraColors.textPrimary, fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected when uiQuality equals its key. A config value not listed in
                // UI_QUALITIES leaves every chip unselected.
                UI_QUALITIES.forEach { (key, label) ->
                    TabChip(label, draft.uiQuality == key) { edit("Интерфейс и сервисы") { it.copy(uiQuality = key) } }
                }
            }
            Toggle("Напоминать о захвате точек", draft.kothReminders) { v -> edit("Интерфейс и сервисы") { it.copy(kothReminders = v) } }
            Toggle("Показывать игру в Discord", draft.discordActivity) { v -> edit("Интерфейс и сервисы") { it.copy(discordActivity = v) } }
            Toggle("Отправлять отчёты об ошибках", draft.sendTelemetry) { v -> edit("Интерфейс и сервисы") { it.copy(sendTelemetry = v) } }
        }
        // Repair keeps its own state and never touches draft, so running it does not trigger a
        // settings save.
        RepairBlock(Modifier.enterRise(5))
        GlassSurface(Modifier.fillMaxWidth().enterRise(6), level = GlassLevel.PANEL, contentPadding = PaddingValues(16.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("О лаунчере", style = sectionTitleStyle)
                versionInfoRows()
            }
        }
    }
}

/**
 * Wraps one group of settings in a panel whose header row can show savedIndicator. rise is passed
 * through to enterRise.
 */
@Composable
private fun SettingsBlock(title: String, marks: SaveMarks, rise: Int, content: @Composable () -> Unit) {
    // Метка «Сохранено ✓» у блока, который записали последним; гаснет через пару секунд.
    var shown by remember { mutableStateOf(false) }
    // The effect restarts whenever marks.tick changes, which cancels a pending hide. Saving the
    // same block again keeps the mark up for another full 2000 ms, and a save in another block
    // clears this block's mark at once.
    LaunchedEffect(marks.tick) {
        shown = marks.block == title
        if (shown) { delay(2000); shown = false }
    }
    GlassSurface(Modifier.fillMaxWidth().enterRise(rise), level = GlassLevel.PANEL, contentPadding = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = sectionTitleStyle, modifier = Modifier.weight(1f))
                AnimatedVisibility(shown, content = savedIndicator)
            }
            content()
        }
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Переключается щелчком по всей строке, не только по самому переключателю.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = AlteraColors.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // With onCheckedChange set to null the Switch only displays the state, so a click is
        // handled once, by the row's toggleable.
        Switch(checked, onCheckedChange = null)
    }
}

/** Починка: активная сборка, иначе серверная, иначе первая (см. [repairInstances]). */
@Composable
private fun RepairBlock(modifier: Modifier) {
    // Coroutines launched from this scope belong to this block's composition and are cancelled
    // when it leaves.
    val scope = rememberCoroutineScope()
    // This block reads four status values. "running" disables the button and changes its label,
    // while "error" and "done" select the message colour. repairInstances receives both holders.
    val repairStatus = remember { mutableStateOf("idle") }
    val repairText = remember { mutableStateOf("") }
    GlassSurface(modifier.fillMaxWidth(), level = GlassLevel.PANEL, contentPadding = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Починить сборку", style = sectionTitleStyle)
                    Text("Проверит файлы игры и скачает испорченные", style = eyebrowStyle)
                }
                DetailControlButton(
                    if (repairStatus.value == "running") "Проверяю…" else "Проверить и починить",
                    icon = Icons.Filled.Build, enabled = repairStatus.value != "running",
                ) {
                    // Both values are set on the click before the coroutine starts. The button
                    // therefore disables immediately, and a second click cannot start a parallel
                    // repair.
                    repairStatus.value = "running"
                    repairText.value = "Готовлюсь…"
                    scope.launch { withContext(Dispatchers.IO) { repairInstances(repairStatus, repairText) } }
                }
            }
            // The text is empty until the first click, so no status line appears before a repair
            // has been started.
            if (repairText.value.isNotEmpty()) {
                Text(
                    repairText.value, fontSize = 13.sp,
                    color = when (repairStatus.value) { "error" -> AlteraColors.error; "done" -> AlteraColors.success; else -> AlteraColors.textSecondary },
                )
            }
        }
    }
}

/**
 * Сохраняет [value] через [SAVE_DEBOUNCE_MS] после последней правки, если оно отличается от
 * [stored]; при уходе с экрана недосохранённое пишется сразу ([DebouncedSaveDisposable]).
 */
@Composable
internal fun <T> rememberDebouncedSave(value: T, stored: T, save: (T) -> Unit) {
    // rememberUpdatedState lets the delayed check and the dispose handler read the newest value,
    // stored value and callback without restarting their effects when these change.
    val latestValue = rememberUpdatedState(value)
    val latestStored = rememberUpdatedState(stored)
    val latestSave = rememberUpdatedState(save)
    // Keyed on value, so each new draft cancels the pending delay and starts a fresh one, and only
    // the last edit in a burst reaches the comparison. With edits at 0, 300 and 500 ms, the check
    // runs once, at 1100 ms.
    LaunchedEffect(value) {
        delay(SAVE_DEBOUNCE_MS)
        // The comparison uses the latest stored rather than the value captured when the effect
        // began, so a save already made in the meantime is not repeated.
        if (latestValue.value != latestStored.value) latestSave.value(latestValue.value)
    }
    // Keyed on Unit, so this is set up once when the screen enters composition and disposed only
    // when it leaves, not on every edit.
    DisposableEffect(Unit) { DebouncedSaveDisposable(latestValue, latestStored, latestSave) }
}
