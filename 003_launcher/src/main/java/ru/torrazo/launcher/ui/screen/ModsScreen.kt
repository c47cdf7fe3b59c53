/*
 * Lets the user search a mod catalog and install results into a subdirectory of the active
 * instance's game directory. ModsScreen collects the view model's state flows and runs effects
 * that rescan installed files and reload trending results whenever the instance, target
 * subdirectory or effective filters change. It then shows one of four bodies: loading, catalog
 * unavailable, empty, or a lazy list of ModCard rows. A row's install callback resolves the target
 * directory and passes the project id to the view model, and a DependencyBanner follows the card
 * while the view model holds pending dependencies for that id. rememberAsyncImage loads card icons
 * off the main thread, and formatDownloads shortens download counts.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.glass.GlassGap
import ru.torrazo.launcher.ui.glass.GlassColors
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.theme.EyebrowStyle
import ru.torrazo.launcher.ui.theme.ScreenTitleStyle
import ru.torrazo.launcher.ui.viewmodel.ModsViewModel
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.model.ModSearchResult
import ru.torrazo.launcher.ui.glass.GlassSurface
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.text.style.TextOverflow
import ru.torrazo.launcher.api.ResolvedDependency
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Extension

/*
 * Screen for searching Modrinth and installing results into the active instance:
 * collects the view model state, sets up focus and effects, and lays out the
 * header, search field and the result states.
 */
@Composable
fun ModsScreen(
    viewModel: ModsViewModel,
    title: String = "Моды",
    mcVersion: String? = "1.21.1",
    loader: String? = null,
    activeInstance: Instance? = null,
    onBack: (() -> Unit)? = null,
    targetSubDir: String = "mods"
) {
    // The query lives only in this composition, not in the view model, so the field starts empty
    // each time the screen enters composition.
    var searchText by remember { mutableStateOf("") }
    val results by viewModel.searchResults.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // Maps are keyed by project id: a present progress entry means that project is installing, and
    // a present error entry holds its message.
    val installProgress by viewModel.installProgress.collectAsState()
    val installErrors by viewModel.installErrors.collectAsState()
    // Only membership is checked against this collection; each card asks whether its project id is
    // contained.
    val installedIds by viewModel.installedProjectIds.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    // Values are looked up by project id and expose a deps list, which feeds the banner rendered
    // under the matching card.
    val pendingDeps by viewModel.pendingDeps.collectAsState()
    val catalogUnavailable by viewModel.catalogUnavailable.collectAsState()
    // rootFocus is attached to the outer Column so its preview key handler receives keys, and
    // searchFocus targets the text field for the find shortcut.
    val rootFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }

    // При входе на экран фокус на корень, чтобы работали Ctrl+F и Esc
    LaunchedEffect(Unit) {
        // requestFocus can throw if the requester is not yet attached to a focusable node, so the
        // failure is swallowed rather than crashing the screen.
        runCatching { rootFocus.requestFocus() }
    }

    // Сканируем установленные файлы при смене инстанса
    LaunchedEffect(activeInstance, targetSubDir) {
        // With no active instance nothing is scanned, and the installed-file scan is skipped
        // entirely.
        if (activeInstance != null) {
            val gameDir = InstanceRegistryManager.getGameDir(activeInstance)
            // For example, targetSubDir "mods" resolves to the mods folder inside that instance's
            // game directory, and the same resolution is repeated in the install callback below.
            val dir = gameDir.resolve(targetSubDir)
            viewModel.scanInstalledFiles(dir)
        }
    }

    // Для шейдеров игнорируем фильтры загрузчика и версии
    val effectiveLoader = if (targetSubDir == "shaderpacks") null else loader
    val effectiveMcVersion = if (targetSubDir == "shaderpacks") null else mcVersion

    // Загружаем тренды при смене фильтров
    LaunchedEffect(effectiveMcVersion, effectiveLoader, targetSubDir) {
        // Keys are the effective values, so on shaderpacks changing the loader leaves every key
        // equal and triggers no reload. The effect also runs on first composition, and it ignores
        // searchText, so a filter change replaces the list with trending even while a query is
        // typed.
        viewModel.loadTrending(effectiveMcVersion, effectiveLoader)
    }

    // Preview key events pass from this root down to the focused child, so Ctrl+F and Escape are
    // caught even while the text field has focus. focusRequester comes before focusable so the
    // requester attaches to this focusable node.
    Column(
        modifier = Modifier
            .onPreviewKeyEvent { keyEvent ->
                when {
                    // Returning true consumes the key, so the shortcut is not also delivered to
                    // the text field.
                    keyEvent.isFindShortcut() -> {
                        runCatching { searchFocus.requestFocus() }
                        true
                    }
                    // Escape is consumed only when a back handler exists; without one it falls
                    // through to else and keeps propagating.
                    keyEvent.isEscapeDown() && onBack != null -> {
                        onBack()
                        true
                    }
                    else -> false
                }
            }
            .focusRequester(rootFocus)
            .focusable()
            .fillMaxSize()
            .padding(
                start = GlassGap, top = 10.dp, end = 22.dp, bottom = 22.dp
            ),
        verticalArrangement = Arrangement.spacedBy(GlassGap)
    ) {
        // ─── Header ───
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            // The back button and its 12dp gap appear only when onBack is set; otherwise the title
            // column gets a 4dp start inset instead.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.size(36.dp).glass(GlassLevel.CONTROL, AlteraShapes.control)
                    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = AlteraColors.textSecondary, modifier = Modifier.size(20.dp)) }
                    Spacer(Modifier.width(12.dp))
                }
                Column(modifier = Modifier.padding(start = if (onBack != null) 0.dp else 4.dp), verticalArrangement = Arrangement.Top) {
                    Text(title, style = ScreenTitleStyle)
                    // The subtitle uses the raw mcVersion and loader, not the effective ones, so
                    // shaderpacks still shows them. Example: loader "fabric" and an instance named
                    // Main give "Modrinth · 1.21.1 · Fabric · Main"; a null loader gives the
                    // all-loaders label.
                    Text("Modrinth · $mcVersion${if (loader != null) " · ${loader.replaceFirstChar { it.uppercase() }}" else " · Все загрузчики"}${if (activeInstance != null) " · ${activeInstance.name}" else ""}",
                        style = EyebrowStyle)
                }
            }
        }

        // ─── Search ───
        OutlinedTextField(
            value = searchText,
            onValueChange = { query ->
                searchText = query
                if (query.isEmpty()) {
                    // Сброс к трендам
                    viewModel.loadTrending(effectiveMcVersion, effectiveLoader)
                } else {
                    // Every non-empty edit starts a search with the full current text; clearing
                    // the field instead reloads trending with the same effective filters.
                    viewModel.search(query, effectiveMcVersion, effectiveLoader)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(searchFocus),
            placeholder = { Text("Поиск...", color = AlteraColors.textMuted) },
            leadingIcon = { Icon(Icons.Default.Search, null, tint = AlteraColors.textMuted) },
            singleLine = true,
            shape = AlteraShapes.control,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = AlteraColors.textPrimary,
                unfocusedTextColor = AlteraColors.textPrimary,
                focusedBorderColor = AlteraColors.primaryLight.copy(alpha = 0.6f),
                unfocusedBorderColor = AlteraColors.borderFocused,
                cursorColor = AlteraColors.primaryLight,
                focusedContainerColor = Color(0x0DE8E3D9),
                unfocusedContainerColor = Color(0x0DE8E3D9),
            )
        )

        // ─── Results or empty state ───
        when {
            // Branch order sets priority: loading beats unavailable, which beats empty, so the
            // spinner replaces the list even when results already exist.
            isLoading -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            color = AlteraColors.primaryLight,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("Загрузка...", fontSize = 13.sp, color = AlteraColors.textMuted)
                    }
                }
            }
            // The retry button takes no filters or query from the screen; it only calls retry on
            // the view model.
            catalogUnavailable -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.CloudOff, null, modifier = Modifier.size(48.dp), tint = AlteraColors.textMuted.copy(alpha = 0.5f))
                        Spacer(Modifier.height(12.dp))
                        Text("Каталог Modrinth недоступен — проверьте интернет", fontSize = 14.sp, color = AlteraColors.textSecondary)
                        Spacer(Modifier.height(16.dp))
                        Button(
                            onClick = { viewModel.retry() },
                            modifier = Modifier.height(36.dp),
                            shape = AlteraShapes.pill,
                            colors = ButtonDefaults.buttonColors(containerColor = AlteraColors.primary, contentColor = AlteraColors.textPrimary),
                            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 0.dp)
                        ) { Text("Повторить", fontSize = 13.sp) }
                    }
                }
            }
            // The message depends on the query: an empty field prompts the user to start
            // searching, while a non-empty one reports no matches.
            results.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.SearchOff, null, modifier = Modifier.size(48.dp), tint = AlteraColors.textMuted.copy(alpha = 0.3f))
                        Spacer(Modifier.height(12.dp))
                        Text(
                            if (searchText.isNotEmpty()) "Ничего не найдено" else "Начните поиск",
                            fontSize = 14.sp, color = AlteraColors.textMuted
                        )
                    }
                }
            }
            else -> {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keys tie per-item state, such as each card's remembered icon, to its
                    // project, and LazyColumn rejects duplicate keys, so results need unique
                    // project ids. On install the version falls back to the raw mcVersion when the
                    // effective one is null (shaderpacks), while the loader stays null; without an
                    // instance or version the click does nothing.
                    items(results, key = { it.projectId }) { result ->
                        ModCard(
                            mod = result,
                            installError = installErrors[result.projectId],
                            isInstalled = installedIds.contains(result.projectId),
                            installProgress = installProgress[result.projectId],
                            onDismissError = { viewModel.clearError(result.projectId) },
                            onInstall = {
                                val version = effectiveMcVersion ?: mcVersion
                                if (activeInstance != null && version != null) viewModel.installModByProjectId(result.projectId, version, effectiveLoader,
                                    InstanceRegistryManager.getGameDir(activeInstance).resolve(targetSubDir))
                            }
                        )
                        // The banner is emitted inside the same list item, under its card, only
                        // while pendingDeps has an entry for this id; accept and dismiss forward
                        // that id.
                        pendingDeps[result.projectId]?.let { deps ->
                            DependencyBanner(deps.deps, { viewModel.acceptDeps(result.projectId) }, { viewModel.dismissDeps(result.projectId) })
                        }
                    }

                    // Подгрузка следующей страницы — «Загрузить ещё» или спиннер
                    if (hasMore) {
                        // The footer item is appended only while hasMore is true; it shows a
                        // spinner during a page load and otherwise the load-more button.
                        item {
                            Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                contentAlignment = Alignment.Center) {
                                if (isLoadingMore) {
                                    CircularProgressIndicator(
                                        color = AlteraColors.primaryLight,
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    // loadMore receives only the effective filters, not
                                    // searchText.
                                    Button(
                                        onClick = { viewModel.loadMore(effectiveMcVersion, effectiveLoader) },
                                        modifier = Modifier.height(36.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = AlteraColors.primaryLight,
                                            contentColor = AlteraColors.textPrimary
                                        ),
                                        shape = AlteraShapes.pill,
                                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 0.dp)
                                    ) {
                                        Text("Загрузить ещё", fontSize = 13.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Loads the image on the IO dispatcher; stays null while loading or when the url is null or blank.
@Composable
private fun rememberAsyncImage(url: String?): ImageBitmap? {
    // Keying remember on url creates a fresh holder whenever the url changes, so the old icon is
    // dropped and null is returned until the new load finishes.
    val bitmap = remember(url) { mutableStateOf<ImageBitmap?>(null) }

    // A url change restarts this effect, and the cancellation also cancels a load still running in
    // withContext.
    LaunchedEffect(url) {
        // A null or blank url leaves the bitmap null, and callers then draw their placeholder.
        if (url.isNullOrBlank()) return@LaunchedEffect
        bitmap.value = withContext(Dispatchers.IO) {
            // Whatever loadAsyncImage returns, including null, becomes the state value.
            loadAsyncImage(url)
        }
    }
    // Reading value during composition subscribes the caller, so it recomposes once the load
    // completes.
    return bitmap.value
}

/**
 * Card for one search result. The right-hand control is picked by priority: progress, then
 * installed, then error, then the install button; a mod that is both installed and has an error
 * shows only the installed label.
 */
@Composable
private fun ModCard(
    mod: ModSearchResult,
    installProgress: Float? = null,
    installError: String? = null,
    isInstalled: Boolean = false,
    onInstall: () -> Unit = {},
    onDismissError: () -> Unit = {},
) {
    // Hover is turned off for installed mods, which visually sets them apart from ones that can
    // still be installed.
    GlassSurface(
        modifier = Modifier.fillMaxWidth(),
        level = GlassLevel.CARD,
        interactive = !isInstalled,
        contentPadding = PaddingValues(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without a loaded icon, a dark 52dp box shows the title's first two characters
            // uppercased, for example "Sodium" becomes "SO"; a one-letter title shows one
            // character.
            val imageBitmap = rememberAsyncImage(mod.iconUrl)
            if (imageBitmap != null) {
                Image(
                    bitmap = imageBitmap,
                    contentDescription = null,
                    modifier = Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)),
                )
            } else {
                Box(
                    modifier = Modifier.size(52.dp).clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF273A50)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(mod.title.take(2).uppercase(), color = GlassColors.textSecondaryColor,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the leftover width, so the right-hand control keeps
            // its own size.
            Column(modifier = Modifier.weight(1f)) {
                Text(mod.title, color = GlassColors.textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text("Автор: ${mod.author}", color = GlassColors.textTertiaryColor, fontSize = 11.sp, maxLines = 1)
                Spacer(Modifier.height(2.dp))
                Text(mod.description, color = GlassColors.textSecondaryColor, fontSize = 12.sp, maxLines = 2)
                Spacer(Modifier.height(3.dp))
                Text(buildString {
                    // The count goes through formatDownloads, so 12,345 downloads reads as "12K".
                    append("${formatDownloads(mod.downloads)} загрузок")
                }, color = GlassColors.textTertiaryColor, fontSize = 11.sp, maxLines = 1)
            }
            Spacer(Modifier.width(12.dp))
            when {
                installProgress != null -> {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.widthIn(min = 80.dp)) {
                        // The fraction is scaled and truncated: 0.456 shows "45%". The label is
                        // not clamped, while the bar below clamps its width to 0..1, so 1.2 shows
                        // "120%" with a full bar.
                        Text("${(installProgress * 100).toInt()}%", color = GlassColors.accentColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Box(modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFF253850))) {
                            Box(modifier = Modifier.fillMaxWidth(installProgress.coerceIn(0f, 1f)).fillMaxHeight().background(GlassColors.accentColor))
                        }
                    }
                }
                isInstalled -> {
                    Text("Установлено", color = GlassColors.accentColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                installError != null -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The message is limited to one line with no ellipsis, so long errors are
                        // cut off.
                        Text("Ошибка: $installError", color = Color(0xFFE04040), fontSize = 11.sp, maxLines = 1)
                        Spacer(Modifier.width(6.dp))
                        // This button calls onDismissError, which the screen wires to clearError
                        // for this project; once the entry is removed, the card falls back to the
                        // install button.
                        TextButton(onClick = onDismissError, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                            Text("Повторить", fontSize = 10.sp)
                        }
                    }
                }
                else -> {
                    // The default onInstall is a no-op, so the button does nothing unless a
                    // callback is passed.
                    TextButton(onClick = onInstall, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)) {
                        Text("Установить", color = GlassColors.accentColor, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}

/**
 * Integer division truncates rather than rounds: 1,999,999 gives "1M", 12,345 gives "12K", 999
 * stays "999", and negative counts fall through to plain toString.
 */
private fun formatDownloads(count: Long): String = when {
    count >= 1_000_000 -> "${count / 1_000_000}M"
    count >= 1_000 -> "${count / 1_000}K"
    else -> count.toString()
}

// Warning card listing required and optional dependencies, with accept and dismiss controls.
@Composable
private fun DependencyBanner(
    deps: List<ResolvedDependency>,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Every dependency that is not required counts as optional, so the two counts always add up to
    // deps.size.
    val requiredCount = deps.count { it.isRequired }
    val optionalCount = deps.size - requiredCount
    // Padding before glass indents the banner 20dp under its card, the warning tint is drawn over
    // the glass, and the last padding insets the content.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 8.dp)
            .glass(GlassLevel.CARD, AlteraShapes.Card)
            .background(AlteraColors.Warning.copy(alpha = 0.14f))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.AccountTree, null,
            Modifier.size(18.dp), tint = AlteraColors.Warning)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The prefix becomes "required" as soon as one dependency is required, yet the joined
            // line still lists every title, optional ones included.
            val prefix = if (requiredCount > 0) "Необходимо: " else "Рекомендуется: "
            // All titles are joined into one line that is cut off with an ellipsis after two
            // lines, so a long list is truncated.
            Text(prefix + deps.joinToString(", ") { dependencyTitle(it) },
                color = AlteraColors.Warning, fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The extra line appears only when both kinds are present; for example, 2 required and
            // 3 optional add "+3 опционально", while an all-optional list shows nothing extra
            // because the prefix already says recommended.
            if (optionalCount > 0 && requiredCount > 0)
                Text("+$optionalCount опционально",
                    color = AlteraColors.TextSecondary, fontSize = 11.sp)
        }
        Spacer(Modifier.width(8.dp))
        // Accepting calls onAccept, which the screen maps to acceptDeps for the owning project id.
        Button(
            onClick = onAccept,
            modifier = Modifier.height(32.dp),
            shape = AlteraShapes.Control,
            colors = ButtonDefaults.buttonColors(
                containerColor = AlteraColors.Primary,
                contentColor = AlteraColors.TextPrimary,
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        ) {
            Text("Добавить")
        }
        // The close button calls onDismiss, which the screen maps to dismissDeps for the same id.
        IconButton(onDismiss, Modifier.size(28.dp)) {
            Icon(Icons.Default.Close, "Закрыть",
                tint = AlteraColors.TextSecondary, modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * A second card layout with the same inputs as ModCard: a 44dp icon with a puzzle placeholder, an
 * inline installed badge, an error strip with its own close button, and a trailing control. Unlike
 * ModCard, the error is shown alongside the trailing control rather than replacing it.
 */
@Composable
private fun BoxScope.modCardContent(
    mod: ModSearchResult,
    installProgress: Float?,
    isInstalled: Boolean,
    onInstall: () -> Unit,
    installError: String?,
    onDismissError: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val iconBitmap = rememberAsyncImage(mod.iconUrl)
        // The box is transparent when an icon is loaded, so the faint fill shows only behind the
        // fallback icon.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(AlteraShapes.control)
                .background(
                    if (iconBitmap != null) Color.Transparent
                    else Color(0x15FFFFFF),
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (iconBitmap != null) {
                Image(
                    bitmap = iconBitmap,
                    contentDescription = mod.title,
                    modifier = Modifier.size(44.dp).clip(AlteraShapes.control),
                )
            } else {
                Icon(Icons.Default.Extension, contentDescription = null,
                    modifier = Modifier.size(22.dp), tint = AlteraColors.primaryLight)
            }
        }
        Spacer(modifier = Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(mod.title, color = AlteraColors.textPrimary, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                // The badge sits after the title, which has weight(1f), so a long title is
                // ellipsized and the badge is not pushed out.
                if (isInstalled) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Установлено",
                        color = AlteraColors.success, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clip(AlteraShapes.pill).background(AlteraColors.success.copy(alpha = 0.14f))
                            .padding(horizontal = 8.dp, vertical = 2.dp))
                }
            }
            // Installed mods get a muted description color, which visually sets them apart from
            // ones that can still be installed.
            Text(mod.description, color = if (isInstalled) AlteraColors.textMuted else AlteraColors.textSecondary,
                fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(modifier = Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Download, contentDescription = null,
                        modifier = Modifier.size(13.dp), tint = AlteraColors.textMuted)
                    Spacer(modifier = Modifier.width(3.dp))
                    Text(formatDownloads(mod.downloads),
                        color = AlteraColors.textMuted, fontSize = 11.sp)
                }
                // The author credit is skipped for an empty author, while the download count is
                // always shown.
                if (mod.author.isNotEmpty()) {
                    Text("by ${mod.author}", color = AlteraColors.textMuted, fontSize = 11.sp)
                }
            }

            // The error strip takes the column's width, ellipsizes the message, and its close icon
            // calls onDismissError.
            if (installError != null) {
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier
                        .clip(AlteraShapes.control)
                        .background(AlteraColors.error.copy(alpha = 0.14f))
                        .padding(start = 10.dp, end = 4.dp, top = 3.dp, bottom = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(installError, color = AlteraColors.error, fontSize = 11.sp,
                        modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(modifier = Modifier.width(4.dp))
                    IconButton(onClick = onDismissError, modifier = Modifier.size(16.dp)) {
                        Icon(Icons.Default.Close, contentDescription = "Закрыть",
                            modifier = Modifier.size(12.dp), tint = AlteraColors.error)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.width(8.dp))
        // The trailing control follows this order: progress, then installed, then the add button.
        // The progress lambda reads installProgress, so the ring shows that fraction.
        if (installProgress != null) {
            CircularProgressIndicator(
                progress = { installProgress }, modifier = Modifier.size(32.dp),
                color = AlteraColors.primaryLight, strokeWidth = 2.dp,
                trackColor = Color(0x1AFFFFFF),
            )
        } else if (isInstalled) {
            Box(
                modifier = Modifier.size(36.dp)
                    .clip(AlteraShapes.control)
                    .background(AlteraColors.success.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Check, contentDescription = "Установлено",
                    modifier = Modifier.size(20.dp), tint = AlteraColors.success)
            }
        } else {
            IconButton(
                onClick = onInstall,
                modifier = Modifier.size(36.dp).clip(AlteraShapes.control).background(AlteraColors.primary),
            ) {
                Icon(Icons.Default.Add, contentDescription = "Установить мод",
                    modifier = Modifier.size(20.dp), tint = AlteraColors.textPrimary)
            }
        }
    }
}

/**
 * Returns the dependency's title as is; DependencyBanner joins these titles with commas into a
 * single line.
 */
private fun dependencyTitle(dependency: ResolvedDependency): String = dependency.title
