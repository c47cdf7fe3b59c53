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
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.theme.EyebrowStyle
import ru.torrazo.launcher.ui.theme.ScreenTitleStyle
import ru.torrazo.launcher.ui.viewmodel.ModsViewModel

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
    var searchText by remember { mutableStateOf("") }
    val results by viewModel.searchResults.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val installProgress by viewModel.installProgress.collectAsState()
    val installErrors by viewModel.installErrors.collectAsState()
    val installedIds by viewModel.installedProjectIds.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val pendingDeps by viewModel.pendingDeps.collectAsState()
    val catalogUnavailable by viewModel.catalogUnavailable.collectAsState()
    val rootFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }

    // При входе на экран фокус на корень, чтобы работали Ctrl+F и Esc
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a focusable node;
        // runCatching keeps the screen from crashing in that case and simply leaves focus unset.
        runCatching { rootFocus.requestFocus() }
    }

    // Сканируем установленные файлы при смене инстанса
    LaunchedEffect(activeInstance) {
        // With no active instance there is no game directory to scan, so installed-state marks
        // stay as the view model last had them.
        if (activeInstance != null) {
            val gameDir = InstanceRegistryManager.getGameDir(activeInstance)
            // The scanned folder follows targetSubDir, so the same screen marks installed mods,
            // shaderpacks or other content depending on which folder it is pointed at.
            val dir = gameDir.resolve(targetSubDir)
            viewModel.scanInstalledFiles(dir)
        }
    }

    // Для шейдеров игнорируем фильтры загрузчика и версии
    val effectiveLoader = if (targetSubDir == "shaderpacks") null else loader
    // Both filters drop to null together for shaderpacks, so searches, trending and installs there
    // are unfiltered by loader and game version.
    val effectiveMcVersion = if (targetSubDir == "shaderpacks") null else mcVersion

    // Загружаем тренды при смене фильтров
    LaunchedEffect(effectiveMcVersion, effectiveLoader, targetSubDir) {
        // Keys include targetSubDir as well as the effective filters, so switching content type
        // reloads trending even when the filters were already null.
        viewModel.loadTrending(effectiveMcVersion, effectiveLoader)
    }

    // The root Column owns key handling: onPreviewKeyEvent sees keys before the focused child, so
    // Ctrl+F and Esc work even while the search field has focus. It must stay focusable and carry
    // rootFocus, otherwise the initial requestFocus has no target and no key events arrive.
    Column(
        modifier = Modifier
            .onPreviewKeyEvent { keyEvent ->
                when {
                    isFindShortcut(keyEvent) -> {
                        // Returning true consumes the shortcut so the text field does not also
                        // receive the key; focus failures are swallowed as with the root request.
                        runCatching { searchFocus.requestFocus() }
                        true
                    }
                    // Esc is consumed only when there is somewhere to go back to; with onBack null
                    // the event falls through to other handlers.
                    isEscapeDown(keyEvent) && onBack != null -> {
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
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.size(36.dp).glass(GlassLevel.CONTROL, AlteraShapes.control)
                    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = AlteraColors.textSecondary, modifier = Modifier.size(20.dp)) }
                    Spacer(Modifier.width(12.dp))
                }
                // Without a back button the title column gets a 4dp inset in place of the button
                // and its 12dp spacer.
                Column(modifier = Modifier.padding(start = if (onBack != null) 0.dp else 4.dp), verticalArrangement = Arrangement.Top) {
                    Text(title, style = ScreenTitleStyle)
                    // The subtitle shows the raw mcVersion and loader, not the effective ones, so
                    // for shaderpacks it still names a version and loader that are not applied. A
                    // null mcVersion would print as "null". The first letter of the loader is
                    // capitalised, e.g. "fabric" becomes "Fabric".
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
                    // Every keystroke starts a search; clearing the field instead goes back to
                    // trending with the same filters rather than searching for an empty query.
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
            // Branch order matters: loading wins over the unavailable state, which wins over empty
            // results, so a stale list is hidden while a load is in progress and an outage never
            // shows as "nothing found".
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
            catalogUnavailable -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.CloudOff, null, modifier = Modifier.size(48.dp), tint = AlteraColors.textMuted.copy(alpha = 0.5f))
                        Spacer(Modifier.height(12.dp))
                        Text("Каталог Modrinth недоступен — проверьте интернет", fontSize = 14.sp, color = AlteraColors.textSecondary)
                        Spacer(Modifier.height(16.dp))
                        // Retry is left to the view model, which is expected to repeat whatever
                        // request last failed.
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
            results.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.SearchOff, null, modifier = Modifier.size(48.dp), tint = AlteraColors.textMuted.copy(alpha = 0.3f))
                        Spacer(Modifier.height(12.dp))
                        // Empty results read as "nothing found" only when a query is typed; with
                        // an empty field the same state invites the user to start searching.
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
                    // Items are keyed by projectId so per-project install progress, errors and
                    // dependency state stay with the right card when pages are appended. Duplicate
                    // project ids in results would break this, since lazy list keys must be
                    // unique.
                    items(results, key = { it.projectId }) { result ->
                        ModResultCard(
                            mod = result,
                            instance = activeInstance,
                        targetSubDir = targetSubDir,
                        viewModel = viewModel,
                        selectedVersion = effectiveMcVersion,
                            availableVersions = listOf(mcVersion),
                            selectedLoader = effectiveLoader,
                            installError = installErrors[result.projectId],
                            isInstalled = installedIds.contains(result.projectId),
                            downloadProgress = installProgress[result.projectId],
                            missingDeps = pendingDeps[result.projectId],
                            onInstall = { viewModel.install(result, effectiveMcVersion, effectiveLoader) }
                        )
                    }

                    // Подгрузка следующей страницы — «Загрузить ещё» или спиннер
                    if (hasMore) {
                        // The footer exists only while hasMore is true; while a page is loading
                        // the button is replaced by a spinner, so loadMore cannot be triggered
                        // twice from here.
                        item {
                            Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                contentAlignment = Alignment.Center) {
                                if (isLoadingMore) {
                                    CircularProgressIndicator(
                                        color = AlteraColors.primaryLight,
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    Button(
                                        onClick = { viewModel.loadMore() },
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
