/*
 * Builds the mods screen's search results and keeps the search text in step with the view model.
 * Small reader and writer helpers wrap every State and MutableState access, so callers touch
 * values only through them. A search change stores the text and then starts a search. The result
 * list looks up each hit's install progress, error, installed flag and pending dependencies by its
 * project id. A paging entry at the end asks the view model for more hits.
 */
@file:JvmName("ModsScreenKt")

package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.ModSearchResult
import ru.torrazo.launcher.ui.viewmodel.ModsViewModel

// Stores the new query and restarts the search for the effective version and loader.
private fun onSearchChanged(
    viewModel: ModsViewModel,
    effectiveMcVersion: String,
    effectiveLoader: String,
    searchText: MutableState<String>,
    it: String,
) {
    // The text is stored before the search starts, and the search gets the same argument rather
    // than a value read back from state.
    writeSearchText(searchText, it)
    viewModel.search(it, effectiveMcVersion, effectiveLoader)
}

/**
 * Reading a value inside a composition or lazy-list builder makes that code run again when the
 * state changes.
 */
private fun readSearchText(searchText: MutableState<String>): String = searchText.value

private fun writeSearchText(searchText: MutableState<String>, value: String) {
    searchText.value = value
}

private fun readResults(results: State<List<ModSearchResult>>): List<ModSearchResult> = results.value

private fun readIsLoading(isLoading: State<Boolean>): Boolean = isLoading.value

/**
 * These maps and the set are keyed by project id, and a lookup for a hit with no entry gives null.
 */
internal fun readInstallProgress(map: State<Map<String, Float>>): Map<String, Float> = map.value

internal fun readInstallErrors(map: State<Map<String, String>>): Map<String, String> = map.value

internal fun readInstalledIds(ids: State<Set<String>>): Set<String> = ids.value

private fun readIsLoadingMore(isLoadingMore: State<Boolean>): Boolean = isLoadingMore.value

private fun readHasMore(hasMore: State<Boolean>): Boolean = hasMore.value

internal fun readPendingDeps(pendingDeps: State<Map<String, ModsViewModel.PendingDepsInfo>>): Map<String, ModsViewModel.PendingDepsInfo> = pendingDeps.value

private fun readCatalogUnavailable(catalogUnavailable: State<Boolean>): Boolean = catalogUnavailable.value

/**
 * Holds an image that may still be loading, so null means nothing has been set yet.
 */
private fun readAsyncImage(image: MutableState<ImageBitmap?>): ImageBitmap? = image.value

private fun writeAsyncImage(image: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    image.value = value
}

// Content of the results LazyColumn: one entry per hit, then either a
// trigger that loads the next page or a progress indicator while it loads.
private fun LazyListScope.buildResultsList(
    results: State<List<ModSearchResult>>,
    activeInstance: Instance,
    targetSubDir: String,
    viewModel: ModsViewModel,
    effectiveMcVersion: String,
    mcVersion: String,
    effectiveLoader: String,
    installErrors: State<Map<String, String>>,
    installedIds: State<Set<String>>,
    installProgress: State<Map<String, Float>>,
    pendingDeps: State<Map<String, ModsViewModel.PendingDepsInfo>>,
    hasMore: State<Boolean>,
    isLoadingMore: State<Boolean>,
) {
    items(readResults(results)) { hit ->
        val metaItem = remember(hit) {
            ModpackMetaItem(
                name = hit.name,
                description = hit.description,
                iconUrl = hit.iconUrl,
                downloads = hit.downloads,
                url = hit.pageUrl,
                slug = hit.slug,
                projectId = hit.projectId,
                platform = hit.source,
            )
        }

        SearchResultItem(
            meta = metaItem,
            instance = activeInstance,
            onInstallMod = {
                val whiteIds = activeInstance.modpack?.whitelistModFileIds?.takeIf { it.isNotEmpty() }?.toSet()
                viewModel.installMod(hit, whiteIds, targetSubDir)
            },
            progress = readInstallProgress(installProgress)[hit.projectId],
            errorMessage = readInstallErrors(installErrors)[hit.projectId],
            isInstalledMod = hit.projectId in readInstalledIds(installedIds),
            pendingDepsInfo = readPendingDeps(pendingDeps)[hit.projectId],
            onInstallDependencies = { info ->
                val whiteIds = activeInstance.modpack?.whitelistModFileIds?.takeIf { it.isNotEmpty() }?.toSet()
                viewModel.installDependencies(info.originalHit, whiteIds, info.missingDeps, targetSubDir)
            },
            onKeepCurrent = { info ->
                viewModel.keepCurrentVersion(info.originalHit, targetSubDir)
            },
        )
    }

    // While hasMore is true and no page is loading, the trigger item is composed when it scrolls
    // into view, and its effect calls loadMore once. Once isLoadingMore turns true, the trigger
    // leaves the list and the spinner replaces it. When loading ends with more pages left, the
    // trigger returns and can fire again.
    if (readHasMore(hasMore) && !readIsLoadingMore(isLoadingMore)) {
        // Reaching this item starts loading the next page.
        item { LaunchedEffect(Unit) { viewModel.loadMore(effectiveMcVersion, effectiveLoader) } }
    }
    // This condition and the one above never both hold, so the list ends with either the trigger
    // or the spinner, not both.
    if (readIsLoadingMore(isLoadingMore)) {
        item {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(32.dp))
            }
        }
    }
}
