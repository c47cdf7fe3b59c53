/*
 * Shows the instance grid, with dialogs for creating, importing, exporting and deleting instances.
 * The instance list and active id come from the view model's registry flow, which is collected as
 * state. Short-lived UI state is held locally: the instance awaiting delete confirmation, the
 * creation flag, and two message slots. The message slots are handed to per-card action objects so
 * those actions can post text back to the header. The import and export dialogs are always
 * composed but draw nothing while their view-model state is Idle, so the view model alone decides
 * when they open and which step they show. In the export dialog, the save path from the file
 * chooser goes through exportTarget, which appends `.mrpack` when the typed name lacks it.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.nio.file.Path
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import ru.torrazo.launcher.api.VersionFetcher
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.LoaderType
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface
import ru.torrazo.launcher.ui.glass.enterRise
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.theme.eyebrowStyle
import ru.torrazo.launcher.ui.theme.screenTitleStyle
import ru.torrazo.launcher.ui.theme.sectionTitleStyle
import ru.torrazo.launcher.ui.viewmodel.ExportUiState
import ru.torrazo.launcher.ui.viewmodel.ImportUiState
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel

/** Экран «Сборки»: сетка сборок, своя сборка, импорт и экспорт. */
@Composable
fun InstancesScreen(
    viewModel: InstancesViewModel,
    onOpenInstance: (Instance) -> Unit,
    onLaunchInstance: (Instance) -> Unit,
) {
    // Collected as Compose state, so every new registry value recomposes the title count, the grid
    // and the active lookup.
    val registry by viewModel.registry.collectAsState()
    // A non-null value opens the confirmation dialog for that instance. Clearing it to null closes
    // the dialog.
    val deleteConfirm = remember { mutableStateOf<Instance?>(null) }
    // Written by the change-icon action. When set, it takes precedence over notice and is always
    // shown in the error colour.
    val iconError = remember { mutableStateOf<String?>(null) }
    // Pair of message text and an is-error flag. It is passed as a MutableState so the shortcut
    // action and the delete callback can write to it.
    val notice = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Null when activeId matches no instance, including an empty list. In that case the page is
    // rendered without a drop area.
    val active = registry.instances.firstOrNull { it.id == registry.activeId }

    // Keyed on Unit, so the registry is refreshed once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }
    // Keyed on both messages, so each new message restarts the effect and cancels the pending
    // delay. The message therefore stays for 5 seconds after the latest change. Clearing both to
    // null restarts the effect once more, but the null check stops it there.
    LaunchedEffect(notice.value, iconError.value) {
        if (notice.value != null || iconError.value != null) {
            kotlinx.coroutines.delay(5000)
            notice.value = null
            iconError.value = null
        }
    }

    val page = @Composable {
        Column(
            Modifier.fillMaxSize().padding(start = glassGap, top = 10.dp, end = 22.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(glassGap),
        ) {
            Row(Modifier.enterRise(1).padding(start = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text("Сборки", style = screenTitleStyle)
                    // The number shown is the total count of instances in the registry.
                    Text("${registry.instances.size} · перетащите файлы на страницу, чтобы добавить их в активную", style = eyebrowStyle.copy(fontSize = 13.sp))
                }
                // This button only notifies the view model. ImportDialog appears on its own once
                // importState is no longer Idle.
                DetailControlButton("Импорт", icon = Icons.Filled.Download, onClick = { viewModel.openImport() })
                // Sets the local flag, which composes CreateInstanceDialog. The dialog clears the
                // flag through onDone.
                DetailPrimaryButton("Своя сборка", icon = Icons.Filled.Add, onClick = { creating = true })
            }
            (iconError.value?.let { it to true } ?: notice.value)?.let { (text, bad) ->
                Text(text, color = if (bad) AlteraColors.error else AlteraColors.success, fontSize = 13.sp)
            }
            // Fits as many columns as allow each column at least 230dp, falling back to one column
            // in a narrow window. weight(1f) gives the grid the height left under the header and
            // the message line.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(230.dp),
                modifier = Modifier.weight(1f).enterRise(2),
                horizontalArrangement = Arrangement.spacedBy(glassGap),
                verticalArrangement = Arrangement.spacedBy(glassGap),
            ) {
                // Keying items by id keeps each card's remembered icon and actions attached to the
                // same instance across reorders. The remember(instance) calls rebuild an action
                // object only when that instance's value changes.
                items(registry.instances, key = { it.id }) { instance ->
                    InstanceCard(
                        instance = instance,
                        isActive = instance.id == registry.activeId,
                        onPlay = remember(instance) { PlayAction(viewModel, instance, onLaunchInstance) },
                        onOpenDetail = remember(instance) { OpenDetailAction(onOpenInstance, instance) },
                        onSetActive = remember(instance) { SetActiveAction(viewModel, instance) },
                        onChangeIcon = remember(instance) { ChangeIconAction(viewModel, instance, iconError) },
                        onShortcut = remember(instance) { CreateShortcutAction(viewModel, instance, notice) },
                        // Серверные сборки не удаляются и не выгружаются.
                        onExport = if (instance.serverManaged) null else remember(instance) { OpenExportAction(viewModel, instance) },
                        onRequestDelete = if (instance.serverManaged) null else remember(instance) { ConfirmDeleteAction(instance, deleteConfirm) },
                    )
                }
            }
        }
    }
    // Drop handling is set up only when there is an active instance to receive files. The
    // onImported callback deliberately does nothing here.
    if (active != null) ContentDropArea(active, onImported = {}) { page() } else page()

    // Confirming clears the dialog before deleting, so it closes at once. Only a failure reports
    // back, as an error notice that disappears after the usual 5 seconds.
    deleteConfirm.value?.let { inst ->
        ConfirmDialog(
            "Удалить сборку «${inst.name}»?", "Папка сборки с модами и мирами будет удалена.", "Удалить",
            onConfirm = {
                deleteConfirm.value = null
                viewModel.delete(inst.id) { r -> r.onFailure { notice.value = "Не удалось удалить: ${it.message ?: "ошибка"}" to true } }
            },
            onDismiss = { deleteConfirm.value = null },
        )
    }
    // The dialog stays composed until it calls onDone, which happens after a successful create or
    // on cancel.
    if (creating) CreateInstanceDialog(viewModel, onDone = { creating = false })
    // Both dialogs are composed on every pass and return early while their state is Idle.
    ImportDialog(viewModel)
    ExportDialog(viewModel)
}

/** Карточка сборки в сетке. */
@Composable
internal fun InstanceCard(
    instance: Instance,
    isActive: Boolean,
    onPlay: () -> Unit,
    onOpenDetail: () -> Unit,
    onSetActive: () -> Unit,
    onChangeIcon: () -> Unit,
    onShortcut: () -> Unit,
    onExport: (() -> Unit)?,
    onRequestDelete: (() -> Unit)?,
) {
    // The icon is loaded during composition and cached per iconPath. Any exception from loading
    // becomes null, and the card then falls back to the letter badge.
    val icon = remember(instance.iconPath) { instance.iconPath?.let { p -> runCatching { loadInstanceIcon(p) }.getOrNull() } }
    GlassSurface(
        Modifier.fillMaxWidth(), level = GlassLevel.CARD, onClick = onOpenDetail,
        contentPadding = PaddingValues(14.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.size(44.dp).clip(AlteraShapes.control).background(AlteraColors.primaryContainer), contentAlignment = Alignment.Center) {
                    // The fallback is the first character of the name in upper case. An empty name
                    // gives an empty badge.
                    if (icon != null) Image(icon, null, Modifier.size(44.dp))
                    else Text(instance.name.take(1).uppercase(), color = AlteraColors.primaryLight, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                }
                Column(Modifier.weight(1f)) {
                    Text(instance.name, style = sectionTitleStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Subtitle in the form "mcVersion · loader display name".
                    Text("${instance.mcVersion} · ${instance.loaderType.displayName}", style = eyebrowStyle)
                }
                // The star marks the active instance, which matches registry.activeId.
                if (isActive) Icon(Icons.Filled.Star, "Активная", Modifier.size(16.dp), tint = AlteraColors.warning)
            }
            // Действия переносятся на вторую строку, если карточка узкая.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Play is always offered, whatever the instance kind or active state.
                DetailPrimaryButton("Играть", icon = Icons.Filled.PlayArrow, onClick = onPlay)
                // Hidden on the card that is already active, so the star action only appears where
                // it would change something.
                if (!isActive) DetailIconAction(Icons.Filled.Star, "Сделать активной", onClick = onSetActive)
                DetailIconAction(Icons.Filled.Image, "Сменить иконку", onClick = onChangeIcon)
                DetailIconAction(Icons.Filled.Link, "Ярлык на рабочий стол", onClick = onShortcut)
                // Appears only when the screen passes a callback. The screen passes null for
                // server-managed instances.
                if (onExport != null) DetailIconAction(Icons.Filled.Upload, "Экспорт в .mrpack", onClick = onExport)
                // The same null rule applies as for export, so server-managed cards get no delete
                // action.
                if (onRequestDelete != null) DetailIconAction(Icons.Filled.Delete, "Удалить", onClick = onRequestDelete)
            }
        }
    }
}

/** Системный диалог выбора файла (или папки, если [dirs]); null — отмена. */
internal fun pickFile(title: String, filter: FileNameExtensionFilter? = null, dirs: Boolean = false, save: File? = null): File? {
    // Each call builds a new chooser, so no directory or filter carries over between dialogs.
    val chooser = JFileChooser().apply {
        dialogTitle = title
        if (filter != null) fileFilter = filter
        // FILES_AND_DIRECTORIES lets the user pick either a single file, such as a .mrpack, or a
        // whole folder.
        if (dirs) fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
        if (save != null) selectedFile = save
    }
    // A null parent is passed, so the dialog is not owned by any window. The call blocks the
    // calling thread until the user closes it.
    val result = if (save != null) chooser.showSaveDialog(null) else chooser.showOpenDialog(null)
    // Cancel and error results both return null. In save mode the returned file is whatever the
    // user typed, with no extension enforced.
    return if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/** Своя сборка: имя, версия Minecraft, загрузчик. */
@Composable
private fun CreateInstanceDialog(viewModel: InstancesViewModel, onDone: () -> Unit) {
    // Limited to 48 characters by the field's onValueChange.
    var name by remember { mutableStateOf("") }
    var versions by remember { mutableStateOf<List<String>>(emptyList()) }
    var version by remember { mutableStateOf<String?>(null) }
    // Starts as FABRIC even though supported starts as VANILLA only. No loader chip appears
    // selected until the version support check has run.
    var loader by remember { mutableStateOf(LoaderType.FABRIC) }
    var supported by remember { mutableStateOf<Set<LoaderType>>(setOf(LoaderType.VANILLA)) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs once. A failed fetch leaves the list empty, so the loading text stays and Create stays
    // disabled because version remains null.
    LaunchedEffect(Unit) {
        versions = runCatching { VersionFetcher.fetchReleases().map { it.id } }.getOrDefault(emptyList())
        // Selects the first release only if the user has not already picked a version.
        if (version == null) version = versions.firstOrNull()
    }
    // Re-runs for each selected version. A null version (nothing fetched) skips the check
    // entirely.
    LaunchedEffect(version) {
        val v = version ?: return@LaunchedEffect
        val support = runCatching { VersionFetcher.getLoaderSupport(v) }.getOrNull()
        // If the lookup fails, support is null and only VANILLA passes the filter. Otherwise every
        // loader type the result supports is kept.
        supported = LoaderType.entries.filter { support?.supports(it) ?: (it == LoaderType.VANILLA) }.toSet()
        // Falls back to VANILLA when the current choice is unavailable. For example, FABRIC with a
        // version that lacks Fabric becomes VANILLA.
        if (loader !in supported) loader = LoaderType.VANILLA
    }
    // While creation is running, clicking outside the dialog is ignored, and so is the cancel
    // button.
    AlertDialog(
        onDismissRequest = { if (!busy) onDone() },
        title = { Text("Своя сборка") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Text pasted past 48 characters is cut. Trimming happens only when the name is
                // submitted.
                OutlinedTextField(name, { name = it.take(48) }, Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true)
                Text("Версия Minecraft", style = eyebrowStyle)
                // Also stays visible when the fetch failed, since the list then stays empty.
                if (versions.isEmpty()) Text("Загружаю список версий…", color = AlteraColors.textMuted, fontSize = 13.sp)
                // Capped at 160dp, so a long release list scrolls inside the dialog.
                LazyColumn(Modifier.heightIn(max = 160.dp)) {
                    items(versions) { v -> TabChipRow(v, v == version) { version = v } }
                }
                Text("Загрузчик", style = eyebrowStyle)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only loaders in the supported set get a chip, listed in enum order.
                    LoaderType.entries.filter { it in supported }.forEach { l -> TabChip(l.displayName, l == loader) { loader = l } }
                }
                error?.let { Text(it, color = AlteraColors.error, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy && name.isNotBlank() && version != null, onClick = {
                busy = true
                viewModel.createCustom(name.trim(), version!!, loader) { r ->
                    busy = false
                    // busy is reset before either branch runs. A failure keeps the dialog open
                    // with the message so the user can retry. `version!!` relies on the button
                    // being enabled only when a version is set.
                    r.onSuccess { onDone() }.onFailure { error = it.message ?: "Не удалось создать сборку" }
                }
            }) { Text(if (busy) "Создаю…" else "Создать") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDone) { Text("Отмена") } },
    )
}

/**
 * A full-width text row whose selection is shown only by colour and weight, and which has no
 * ripple.
 */
@Composable
private fun TabChipRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label, fontSize = 13.sp, color = if (selected) AlteraColors.primaryLight else AlteraColors.textSecondary,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.fillMaxWidth().clickableNoRipple(onClick).padding(vertical = 4.dp),
    )
}

/** Импорт: известные места или свой путь → кандидаты → перенос → отчёт. */
@Composable
private fun ImportDialog(viewModel: InstancesViewModel) {
    // The dialog's whole content follows this flow. A user action only calls the view model, which
    // then moves importState forward.
    val state by viewModel.importState.collectAsState()
    // The early return removes the dialog while Idle, so reaching the view-model state is the only
    // way to open it.
    if (state is ImportUiState.Idle) return
    // While running, dismissing from outside is blocked. The confirm button becomes "Отменить" and
    // calls closeImport.
    val running = state is ImportUiState.Running
    AlertDialog(
        onDismissRequest = { if (!running) viewModel.closeImport() },
        title = { Text("Импорт сборки") },
        text = {
            Column(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (val s = state) {
                    is ImportUiState.Choose -> {
                        Text("Откуда перенести сборку?", color = AlteraColors.textSecondary, fontSize = 13.sp)
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Each place is a label and path pair. Clicking one starts detection
                            // on that path.
                            items(s.places) { (label, path) ->
                                GlassSurface(Modifier.fillMaxWidth(), level = GlassLevel.INSET, onClick = { viewModel.detectImport(path) },
                                    contentPadding = PaddingValues(10.dp)) {
                                    Column {
                                        Text(label, color = AlteraColors.textPrimary, fontSize = 14.sp)
                                        Text(path.toString(), color = AlteraColors.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                        }
                        // No extension filter is set and folders are allowed, so any file or
                        // directory can be passed on to detection.
                        DetailControlButton("Выбрать файл .mrpack или папку…", onClick = {
                            pickFile("Сборка для импорта", dirs = true)?.let { viewModel.detectImport(it.toPath()) }
                        })
                    }
                    // Shows a text-only state with no progress bar during detection.
                    ImportUiState.Detecting -> Text("Смотрю, что внутри…", color = AlteraColors.textSecondary, fontSize = 13.sp)
                    is ImportUiState.Preview -> {
                        // The candidate whose index equals s.selected is drawn raised and
                        // highlighted. Clicking another one only changes the selection;
                        // "Перенести" then confirms it.
                        s.candidates.forEachIndexed { i, c ->
                            GlassSurface(Modifier.fillMaxWidth(), level = if (i == s.selected) GlassLevel.CARD else GlassLevel.INSET,
                                onClick = { viewModel.selectImportCandidate(i) }, contentPadding = PaddingValues(10.dp)) {
                                Column {
                                    Text(c.name, color = if (i == s.selected) AlteraColors.primaryLight else AlteraColors.textPrimary, fontSize = 14.sp)
                                    // The summary line shows the candidate's kind title, Minecraft
                                    // version, loader, and mod and world counts.
                                    Text("${c.kind.title} · ${c.mcVersion} · ${c.loader.displayName} · модов: ${c.counts.mods}, миров: ${c.counts.worlds}",
                                        color = AlteraColors.textMuted, fontSize = 12.sp)
                                    // Each warning is shown as its own line under the candidate.
                                    c.warnings.forEach { Text(it, color = AlteraColors.warning, fontSize = 12.sp) }
                                }
                            }
                        }
                    }
                    is ImportUiState.Running -> {
                        Text("Переношу «${s.name}»…", color = AlteraColors.textPrimary, fontSize = 14.sp)
                        // A missing progress value gives a bar with no fill level and no stage
                        // label.
                        ProgressLine(s.progress?.stage, s.progress?.done, s.progress?.total)
                    }
                    is ImportUiState.Done -> {
                        Text("«${s.instance.name}» готова", color = AlteraColors.success, fontSize = 14.sp)
                        // Followed by failed entries and import warnings together, all in the
                        // warning colour.
                        Text(s.report.summary(), color = AlteraColors.textSecondary, fontSize = 13.sp)
                        (s.report.failed + s.warnings).forEach { Text(it, color = AlteraColors.warning, fontSize = 12.sp) }
                        // Shown only when some items were not carried over, joined into one
                        // comma-separated line.
                        if (s.report.leftBehind.isNotEmpty()) {
                            Text("Не перенесено: " + s.report.leftBehind.joinToString(", "), color = AlteraColors.textMuted, fontSize = 12.sp)
                        }
                    }
                    is ImportUiState.Failed -> Text(s.message, color = AlteraColors.error, fontSize = 13.sp)
                    ImportUiState.Idle -> Unit
                }
            }
        },
        confirmButton = {
            if (state is ImportUiState.Preview) TextButton(onClick = { viewModel.confirmImport() }) { Text("Перенести") }
            else TextButton(onClick = { viewModel.closeImport() }) { Text(if (running) "Отменить" else "Закрыть") }
        },
        dismissButton = { if (state is ImportUiState.Preview) TextButton(onClick = { viewModel.closeImport() }) { Text("Отмена") } },
    )
}

/** Экспорт в .mrpack: миры по желанию, путь файла, прогресс, итог. */
@Composable
private fun ExportDialog(viewModel: InstancesViewModel) {
    // The flow runs Ask, then Running, then Done or Failed. In Ask, "Сохранить…" opens a save
    // chooser pre-filled with "<instance name>.mrpack". Cancelling the chooser leaves the dialog
    // in Ask. A chosen file goes through exportTarget before runExport.
    val state by viewModel.exportState.collectAsState()
    if (state is ExportUiState.Idle) return
    // Declared after the early return, so its slot is dropped while the dialog is hidden. Each new
    // export therefore starts with worlds unchecked.
    var withWorlds by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (state !is ExportUiState.Running) viewModel.closeExport() },
        title = { Text("Экспорт в .mrpack") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (val s = state) {
                    is ExportUiState.Ask -> Row(verticalAlignment = Alignment.CenterVertically) {
                        // The box is read only when "Сохранить…" is clicked and passed to
                        // runExport.
                        Checkbox(withWorlds, { withWorlds = it })
                        Text("Положить и миры", color = AlteraColors.textPrimary, fontSize = 14.sp)
                    }
                    is ExportUiState.Running -> {
                        Text("Собираю «${s.instance.name}»…", color = AlteraColors.textPrimary, fontSize = 14.sp)
                        // With no progress value, ProgressLine shows an indeterminate bar.
                        ProgressLine(s.progress?.stage, s.progress?.done, s.progress?.total)
                    }
                    is ExportUiState.Done -> {
                        Text(s.report.summary(), color = AlteraColors.textSecondary, fontSize = 13.sp)
                        // Shows the full path of the written file as recorded in the report.
                        Text(s.report.target.toString(), color = AlteraColors.textMuted, fontSize = 12.sp)
                    }
                    is ExportUiState.Failed -> Text(s.message, color = AlteraColors.error, fontSize = 13.sp)
                    // Covers Idle so that the when handles every state, although it is unreachable
                    // after the early return.
                    ExportUiState.Idle -> Unit
                }
            }
        },
        confirmButton = {
            when (val s = state) {
                is ExportUiState.Ask -> TextButton(onClick = {
                    pickFile("Куда сохранить", FileNameExtensionFilter("Modrinth .mrpack", "mrpack"), save = File("${s.instance.name}.mrpack"))
                        ?.let { f -> viewModel.runExport(s.instance, exportTarget(f), withWorlds) }
                }) { Text("Сохранить…") }
                is ExportUiState.Running -> TextButton(onClick = { viewModel.closeExport() }) { Text("Отменить") }
                else -> TextButton(onClick = { viewModel.closeExport() }) { Text("Закрыть") }
            }
        },
        dismissButton = { if (state is ExportUiState.Ask) TextButton(onClick = { viewModel.closeExport() }) { Text("Отмена") } },
    )
}

/** Путь файла экспорта: с расширением `.mrpack`. */
internal fun exportTarget(file: File): Path =
    (if (file.name.endsWith(".mrpack")) file else File(file.path + ".mrpack")).toPath()

/**
 * Shared by import and export to show stage text under a bar.
 */
@Composable
private fun ProgressLine(label: String?, done: Int?, total: Int?) {
    // Shows a fill level only when both counts are known and the total is positive. A total of 0
    // would otherwise divide by zero.
    if (done != null && total != null && total > 0) {
        // For example, done 3 of total 12 gives a bar filled to 0.25.
        LinearProgressIndicator(progress = { done.toFloat() / total }, modifier = Modifier.fillMaxWidth())
    } else {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // The stage label is kept to one line and truncated with an ellipsis.
    label?.let { Text(it, color = AlteraColors.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}
