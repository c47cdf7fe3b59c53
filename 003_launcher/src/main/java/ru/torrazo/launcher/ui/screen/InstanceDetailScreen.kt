/*
 * Draws the detail screen for one game instance, with Content, Worlds and Settings tabs. It always
 * renders the registry's current copy of the instance, so edits saved from the Settings tab show
 * up at once. The Content tab lists mod and shader files from the instance's game directory on the
 * IO dispatcher. A counter that the drop area and the update flow both bump makes that list
 * reload. The Worlds tab keeps its list, notice and confirmation dialogs in MutableState holders
 * that it passes to helper functions. The remaining functions are small internal buttons, rows,
 * fields and a dialog that the tabs are built from.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.instance.WorldSaves.World
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.system.MemoryPolicy
import ru.torrazo.launcher.system.SystemInfo
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface
import ru.torrazo.launcher.ui.glass.enterRise
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.theme.eyebrowStyle
import ru.torrazo.launcher.ui.theme.screenTitleStyle
import ru.torrazo.launcher.ui.theme.sectionTitleStyle
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel

/** Пресеты графики, которые понимает OptionsInjector. */
private val GRAPHICS_PRESETS = listOf("auto" to "Авто", "low" to "Низкая", "normal" to "Обычная", "high" to "Высокая")

/** Экран сборки: вкладки «Контент», «Миры», «Настройки». */
@Composable
fun InstanceDetailScreen(
    instance: Instance,
    viewModel: InstancesViewModel,
    onBack: () -> Unit,
    onModsClick: () -> Unit,
    onShadersClick: () -> Unit,
    onLaunch: (Instance?, String?) -> Unit,
) {
    // The tab choice is remembered without a key, so it survives recompositions caused by registry
    // updates and resets only when this screen leaves composition.
    var tab by remember { mutableStateOf(DetailTab.CONTENT) }
    // Сборка из реестра: после правок в «Настройках» карточка показывает новые значения.
    val registry by viewModel.registry.collectAsState()
    // The instance is matched by id. If the registry no longer holds that id, the screen falls
    // back to the instance it was opened with and keeps working.
    val live = registry.instances.firstOrNull { it.id == instance.id } ?: instance
    // Перечитывает список контента после сброса файлов и обновления модов.
    var contentVersion by remember { mutableIntStateOf(0) }
    // A successful import bumps contentVersion. That is a key of the Content tab's LaunchedEffect,
    // so the mod and shader lists are read from disk again.
    ContentDropArea(live, onImported = { contentVersion++ }) {
        Column(
            Modifier.fillMaxSize().padding(start = glassGap, top = 10.dp, end = 22.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(glassGap),
        ) {
            Row(Modifier.enterRise(1), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DetailIconAction(Icons.AutoMirrored.Filled.ArrowBack, "Назад", onClick = onBack)
                Column(Modifier.weight(1f)) {
                    Text(live.name, style = screenTitleStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        listOfNotNull(
                            "Minecraft ${live.mcVersion}", live.loaderType.displayName,
                            if (live.serverManaged) "сборка сервера" else null,
                        ).joinToString(" · "),
                        style = eyebrowStyle.copy(fontSize = 13.sp),
                    )
                }
                // Passing null as the world starts the instance normally. The Worlds tab passes a
                // world folder name through the same callback.
                DetailPrimaryButton("Играть", icon = Icons.Filled.PlayArrow, onClick = { onLaunch(live, null) })
            }
            Row(Modifier.enterRise(2), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips appear in the declaration order of DetailTab.entries. Tapping one only
                // swaps the body below, and the header and drop area stay in place.
                DetailTab.entries.forEach { t -> TabChip(t.label, t == tab) { tab = t } }
            }
            Box(Modifier.weight(1f).fillMaxWidth().enterRise(3)) {
                when (tab) {
                    // Passing the bump lambda lets the update panel trigger a reload after it
                    // changes mod files.
                    DetailTab.CONTENT -> ContentTab(live, contentVersion, { contentVersion++ }, onModsClick, onShadersClick)
                    DetailTab.WORLDS -> WorldsTab(live) { world -> onLaunch(live, world) }
                    DetailTab.SETTINGS -> InstanceSettingsTab(live, viewModel)
                }
            }
        }
    }
}

/** Вкладка-«пилюля» заголовка экрана. */
@Composable
internal fun TabChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected chip is raised to the CARD glass level and drawn in semibold primaryLight.
    // Unselected chips use CONTROL level and the secondary text colour.
    GlassSurface(
        level = if (selected) GlassLevel.CARD else GlassLevel.CONTROL, shape = AlteraShapes.pill,
        onClick = onClick, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(label, fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected) AlteraColors.primaryLight else AlteraColors.textSecondary)
    }
}

// --- Контент: моды и шейдеры ---

@Composable
private fun ContentTab(instance: Instance, version: Int, onChanged: () -> Unit, onModsClick: () -> Unit, onShadersClick: () -> Unit) {
    // The three lists start empty, so the tab first shows the "no mods" and "no shaders" texts
    // until the first disk read finishes.
    var mods by remember { mutableStateOf<List<InstalledMod>>(emptyList()) }
    var shaders by remember { mutableStateOf<List<InstalledShader>>(emptyList()) }
    // Cards are keyed by mod file name. They are not cleared when the lists reload, so an existing
    // card stays visible until a new chunk overwrites it.
    var cards by remember { mutableStateOf<Map<String, ModCard>>(emptyMap()) }
    // A change of instance id or version cancels the running load and starts a new one, so an
    // older scan cannot overwrite a newer one.
    LaunchedEffect(instance.id, version) {
        val dir = withContext(Dispatchers.IO) { InstanceRegistryManager.getGameDir(instance) }
        // The mods and shaderpacks folders are resolved under the game dir. A missing folder gives
        // an empty list, because the listing helpers return emptyList on any failure.
        mods = withContext(Dispatchers.IO) { listInstalledMods(dir.resolve("mods")) }
        shaders = withContext(Dispatchers.IO) { listInstalledShaders(dir.resolve("shaderpacks")) }
        // Карточки (имя, версия, иконка) приходят кусками, чтобы список наполнялся по ходу.
        for (chunk in mods.chunked(12)) cards = cards + withContext(Dispatchers.IO) { modCardChunk(chunk) }
    }
    val updates = rememberModUpdatesState(instance) { onChanged() }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Моды · ${mods.size}", style = sectionTitleStyle, modifier = Modifier.weight(1f))
                // Only enabled mods are checked for updates. Files ending in .jar.disabled are
                // left out of the path list.
                CheckUpdatesButton(updates, mods.filter { it.enabled }.map { it.path })
                DetailControlButton("Найти моды", icon = Icons.Filled.Extension, onClick = onModsClick)
                DetailControlButton("Шейдеры", onClick = onShadersClick)
            }
        }
        // Update entries are labelled by file path. The label is the mod's card name if one has
        // loaded, otherwise the bare file name.
        item { ModUpdatesPanel(updates) { path -> cards[path.fileName.toString()]?.name ?: path.fileName.toString() } }
        if (mods.isEmpty()) item { Text("Модов нет — перетащите .jar сюда или найдите на Modrinth", color = AlteraColors.textMuted, fontSize = 13.sp) }
        // Rows are keyed by file name, which is unique within one directory listing, so the
        // LazyColumn keeps row state when the list reloads.
        items(mods, key = { it.fileName }) { mod -> InstalledModRow(mod, cards[mod.fileName]) }
        item { Text("Шейдеры · ${shaders.size}", style = sectionTitleStyle, modifier = Modifier.padding(top = 8.dp)) }
        if (shaders.isEmpty()) item { Text("Шейдеров нет", color = AlteraColors.textMuted, fontSize = 13.sp) }
        items(shaders, key = { it.fileName }) { s ->
            ContentRow(null, s.fileName, formatSize(s.size), dimmed = false)
        }
    }
}

/** Файлы модов: `.jar` и отключённые `.jar.disabled`. */
internal fun listInstalledMods(dir: Path): List<InstalledMod> = runCatching {
    // A mod counts as enabled only when its name ends in .jar exactly. For example, "a.jar" is
    // enabled and "a.jar.disabled" is not. Sorting on the lowercased name makes the order
    // case-insensitive.
    dir.listDirectoryEntries().filter { !it.isDirectory() && (it.name.endsWith(".jar") || it.name.endsWith(".jar.disabled")) }
        .map { InstalledMod(it.name, it.name.endsWith(".jar"), Files.size(it), it) }
        .sortedBy { it.fileName.lowercase() }
}.getOrDefault(emptyList())

/** Шейдерпаки: архивы и папки в `shaderpacks`. */
internal fun listInstalledShaders(dir: Path): List<InstalledShader> = runCatching {
    // Directories are kept as shader packs next to .zip files and get size 0, which formatSize
    // shows as "0 КБ". Any I/O error in the listing or in Files.size turns the whole result into
    // an empty list.
    dir.listDirectoryEntries().filter { it.isDirectory() || it.name.endsWith(".zip") }
        .map { InstalledShader(it.name, if (it.isDirectory()) 0L else Files.size(it), it) }
        .sortedBy { it.fileName.lowercase() }
}.getOrDefault(emptyList())

/**
 * The title falls back to the file name until a card arrives. The subtitle joins only non-null
 * parts, for example "1.2.0 · 350 КБ · выключен", or just "350 КБ" for an enabled mod with no
 * card.
 */
@Composable
private fun InstalledModRow(mod: InstalledMod, card: ModCard?) {
    val title = card?.name ?: mod.fileName
    val sub = listOfNotNull(card?.version, formatSize(mod.size), if (mod.enabled) null else "выключен").joinToString(" · ")
    ContentRow(card?.icon, title, sub, dimmed = !mod.enabled)
}

/**
 * Shared by mod and shader rows. Shaders pass a null icon, and dimmed only mutes the title colour.
 */
@Composable
private fun ContentRow(icon: androidx.compose.ui.graphics.ImageBitmap?, title: String, sub: String, dimmed: Boolean) {
    Row(
        Modifier.fillMaxWidth().glass(GlassLevel.INSET, AlteraShapes.control).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The 32 dp box keeps text aligned whether a real icon fills it or the 16 dp placeholder
        // sits centred inside it.
        Box(Modifier.size(32.dp).clip(AlteraShapes.control).background(AlteraColors.surfaceBright), contentAlignment = Alignment.Center) {
            if (icon != null) Image(icon, null, Modifier.size(32.dp))
            else Icon(Icons.Filled.Extension, null, Modifier.size(16.dp), tint = AlteraColors.textMuted)
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = if (dimmed) AlteraColors.textMuted else AlteraColors.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sub, color = AlteraColors.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Binary units are used. For example, 1610612736 bytes gives "1.5 ГБ", 1572864 gives "1.5 МБ", and
 * the KB branch rounds up, so 1 byte shows as 1 КБ and 1025 bytes as 2 КБ. The %.1f format uses
 * the default locale's decimal separator.
 */
internal fun formatSize(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.1f ГБ".format(bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> "%.1f МБ".format(bytes / (1L shl 20).toDouble())
    else -> "${(bytes + 1023) / 1024} КБ"
}

// --- Миры ---

@Composable
private fun WorldsTab(instance: Instance, onPlayWorld: (String) -> Unit) {
    // Each state is held as a MutableState object rather than a delegated var, so helpers such as
    // reloadWorlds and trashWorld can be handed the holder and write to it.
    val scope = rememberCoroutineScope()
    val worlds = remember { mutableStateOf<List<World>>(emptyList()) }
    val busy = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val askDelete = remember { mutableStateOf<World?>(null) }
    val askHardDelete = remember { mutableStateOf<World?>(null) }
    // The list loads once per instance id. Later changes come from the helpers that receive the
    // worlds holder.
    LaunchedEffect(instance.id) { reloadWorlds(scope, instance, worlds) }
    // Список снят в композиции: и число строк, и сами строки берутся из одного и того же снимка.
    val list = worlds.value
    // WorldsItemContent returns a function from item scope and index to a row. It is built from
    // the same list snapshot the LazyColumn sizes itself by, so an index never points past the
    // rendered list.
    val rows = WorldsItemContent(list, true, onPlayWorld, scope, worlds, instance, busy, notice, askDelete)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        notice.value?.let { Text(it, color = AlteraColors.textSecondary, fontSize = 13.sp) }
        if (list.isEmpty()) Text("Миров пока нет — они появятся после первой игры", color = AlteraColors.textMuted, fontSize = 13.sp)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are world folder names, which are unique within the saves directory.
            items(list.size, key = { list[it].folderName }) { i -> rows(this, i) }
        }
    }
    // Clearing askDelete before launching closes the dialog at once. trashWorld is handed
    // askHardDelete, the holder that opens the second, permanent-delete dialog below.
    askDelete.value?.let { world ->
        ConfirmDialog(
            "Удалить мир «${world.folderName}»?", "Мир уйдёт в корзину.", "Удалить",
            onConfirm = { askDelete.value = null; scope.launch { trashWorld(world, notice, scope, instance, worlds, askHardDelete) } },
            onDismiss = { askDelete.value = null },
        )
    }
    // This second dialog shows whenever askHardDelete holds a world. Confirming it runs
    // deleteWorld and clears the holder first, like the first dialog.
    askHardDelete.value?.let { world ->
        ConfirmDialog(
            "Корзина недоступна", "Удалить «${world.folderName}» безвозвратно?", "Удалить навсегда",
            onConfirm = { askHardDelete.value = null; scope.launch { deleteWorld(world, notice, scope, instance, worlds) } },
            onDismiss = { askHardDelete.value = null },
        )
    }
}

/**
 * Строка мира: имя, дата и размер, действия. Удаление идёт через [onAskDelete] (корзина, затем
 * вопрос о безвозвратном); [onDelete] — безвозвратное без вопроса, строка его не показывает.
 */
@Composable
internal fun WorldRow(
    world: World,
    selected: Boolean,
    enabled: Boolean,
    onQuickPlay: (() -> Unit)?,
    onPick: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onAskDelete: () -> Unit,
) {
    // A selected row is raised to CARD glass, and its subtitle gains the copying marker. The
    // enabled flag greys out and disables every action button at once.
    Row(
        Modifier.fillMaxWidth().glass(if (selected) GlassLevel.CARD else GlassLevel.INSET, AlteraShapes.control)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(world.folderName, color = AlteraColors.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The date appears only when lastPlayedMs is positive. SimpleDateFormat uses the
            // default time zone and locale, and size is always shown.
            Text(
                listOfNotNull(
                    if (world.lastPlayedMs > 0) SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(world.lastPlayedMs)) else null,
                    formatSize(world.sizeBytes), if (selected) "копируется…" else null,
                ).joinToString(" · "),
                color = AlteraColors.textMuted, fontSize = 12.sp,
            )
        }
        // Quick play is optional. A null callback hides the button, and the copy, folder and
        // delete buttons are always shown.
        if (onQuickPlay != null) DetailControlButton("Играть", icon = Icons.Filled.PlayArrow, enabled = enabled, onClick = onQuickPlay)
        DetailIconAction(Icons.Filled.ContentCopy, "Копировать", enabled = enabled, onClick = onCopy)
        DetailIconAction(Icons.Filled.FolderOpen, "Открыть папку", enabled = enabled, onClick = onPick)
        DetailIconAction(Icons.Filled.Delete, "Удалить", enabled = enabled, onClick = onAskDelete)
    }
}

/** «Выбрать» мир в строке — открыть его папку. */
internal fun pickWorld(world: World) = OpenWorldFolderAction(world)()

// --- Настройки сборки ---

@Composable
private fun InstanceSettingsTab(instance: Instance, viewModel: InstancesViewModel) {
    // Every control saves through the same lambda. It takes a copy-transform that the view model
    // applies to the instance with this id.
    val save = { change: (Instance) -> Instance -> viewModel.updateInstance(instance.id, change) }
    Column(verticalArrangement = Arrangement.spacedBy(glassGap)) {
        GlassSurface(Modifier.fillMaxWidth(), level = GlassLevel.PANEL, contentPadding = PaddingValues(16.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Slider position is local and keyed by instance id, so dragging does not save on
                // every step. A registry change to ramMb for the same id does not move the slider.
                var ram by remember(instance.id) { mutableStateOf(instance.ramMb.toFloat()) }
                // Taking the largest of the safe maximum, the current value and the minimum keeps
                // the range valid. It also keeps an existing larger setting reachable on the
                // slider.
                val maxRam = SystemInfo.maxSafeRamMb.coerceAtLeast(instance.ramMb).coerceAtLeast(MemoryPolicy.MIN_RAM_MB)
                Text("Память: ${ram.toInt()} МБ", style = sectionTitleStyle)
                Slider(
                    value = ram, onValueChange = { ram = it }, valueRange = MemoryPolicy.MIN_RAM_MB.toFloat()..maxRam.toFloat(),
                    onValueChangeFinished = { save { it.copy(ramMb = (ram.toInt() / 256) * 256) } },
                )
                Text("Графика", style = sectionTitleStyle)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip for the stored preset key is highlighted, and tapping a chip stores
                    // its key, not its label.
                    GRAPHICS_PRESETS.forEach { (key, label) ->
                        TabChip(label, instance.graphicsPreset == key) { save { it.copy(graphicsPreset = key) } }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Полный экран", color = AlteraColors.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(instance.fullscreen, onCheckedChange = { v -> save { it.copy(fullscreen = v) } })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Text that does not parse as an Int, such as "1920x" or an empty field, is
                    // ignored, and nothing is saved.
                    SettingField("Ширина окна", instance.windowWidth.toString(), Modifier.weight(1f), number = true) { v ->
                        v.toIntOrNull()?.let { w -> save { it.copy(windowWidth = w) } }
                    }
                    SettingField("Высота окна", instance.windowHeight.toString(), Modifier.weight(1f), number = true) { v ->
                        v.toIntOrNull()?.let { h -> save { it.copy(windowHeight = h) } }
                    }
                }
                // JVM args and the Java path are saved as typed, including an empty string.
                SettingField("Аргументы JVM", instance.jvmArgs, Modifier.fillMaxWidth()) { v -> save { it.copy(jvmArgs = v) } }
                SettingField("Путь к Java (пусто — общий)", instance.javaPath, Modifier.fillMaxWidth()) { v -> save { it.copy(javaPath = v) } }
            }
        }
    }
}

/** Поле ввода: значение уходит в [onCommit] с задержкой, см. [rememberDebouncedSave]. */
@Composable
internal fun SettingField(label: String, value: String, modifier: Modifier, number: Boolean = false, onCommit: (String) -> Unit) {
    // The local text resets whenever the committed value changes, for example after the registry
    // delivers a saved edit. Between commits, typing changes only this local copy.
    var text by remember(value) { mutableStateOf(value) }
    rememberDebouncedSave(text, value, onCommit)
    OutlinedTextField(
        text, { text = it }, modifier, label = { Text(label, fontSize = 12.sp) }, singleLine = true,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
    )
}

// --- Кнопки экрана сборки ---

@Composable
internal fun DetailControlButton(label: String, icon: ImageVector? = null, enabled: Boolean = true, onClick: () -> Unit) {
    // When disabled, no click handler is passed to the surface and the label and icon are muted.
    GlassSurface(
        level = GlassLevel.CONTROL, shape = AlteraShapes.pill, onClick = if (enabled) onClick else null,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val color = if (enabled) AlteraColors.textPrimary else AlteraColors.textMuted
            if (icon != null) Icon(icon, null, Modifier.size(16.dp), tint = color)
            Text(label, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, color = color, maxLines = 1)
        }
    }
}

/**
 * The primary button draws its own filled pill instead of glass. When disabled, it drops the click
 * modifier entirely and switches to the surfaceBright background.
 */
@Composable
internal fun DetailPrimaryButton(label: String, icon: ImageVector? = null, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.clip(AlteraShapes.pill).background(if (enabled) AlteraColors.primary else AlteraColors.surfaceBright)
            .then(if (enabled) Modifier.clickableNoRipple(onClick) else Modifier)
            .padding(horizontal = 18.dp, vertical = 9.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = AlteraColors.textPrimary)
            Text(label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = if (enabled) AlteraColors.textPrimary else AlteraColors.textMuted)
        }
    }
}

@Composable
internal fun DetailIconAction(icon: ImageVector, description: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Same enabled rule as DetailControlButton: disabled means no click handler and a muted tint.
    // The description is kept for accessibility, since the icon has no visible label.
    GlassSurface(
        level = GlassLevel.CONTROL, shape = AlteraShapes.pill, onClick = if (enabled) onClick else null,
        contentPadding = PaddingValues(7.dp),
    ) {
        Icon(icon, description, Modifier.size(16.dp), tint = if (enabled) AlteraColors.textSecondary else AlteraColors.textMuted)
    }
}

/**
 * Both the interaction source and the indication are null, so presses give no ripple or other
 * visual feedback.
 */
internal fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    this.then(Modifier.clickable(interactionSource = null, indication = null, onClick = onClick))

/** Диалог подтверждения с одной опасной кнопкой. */
@Composable
internal fun ConfirmDialog(title: String, text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside or pressing back calls onDismiss, the same as Cancel. Only the confirm text
    // is drawn in the error colour.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm, color = AlteraColors.error) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
