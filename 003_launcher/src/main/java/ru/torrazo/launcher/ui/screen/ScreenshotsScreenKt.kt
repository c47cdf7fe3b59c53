/*
 * Shows the screenshots from the sources that loadSources returns, scanned off the main thread
 * into a nullable list where null means the load is still running. From that list it derives the
 * distinct instances for the filter chips and the subset that passes the filter. Selecting a
 * thumbnail replaces the whole grid with ScreenshotViewer over that subset. The mutable reload
 * counter and filter states are handed to the header item rather than their values.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.screenshot.Screenshot
import ru.torrazo.launcher.screenshot.ScreenshotLibrary
import ru.torrazo.launcher.screenshot.ScreenshotSource
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.glass.GlassBlue

/**
 * Screenshots library screen. Lists the screenshots of the sources
 * (see [ScreenshotLibrary]) in a responsive grid of thumbnails with a
 * per-instance filter; a thumbnail opens an in-screen viewer.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ScreenshotsScreen(
    loadSources: () -> List<ScreenshotSource> = ScreenshotLibrary::sourcesFromRegistry,
) {
    var shots by remember { mutableStateOf<List<Screenshot>?>(null) }
    val filterState = remember { mutableStateOf<String?>(null) }
    val filter by filterState
    var selected by remember { mutableStateOf<Screenshot?>(null) }
    // Bumped by the reload action to run the load below again.
    val reloadTickState = remember { mutableStateOf(0) }
    val reloadTick by reloadTickState
    val gridState = rememberLazyGridState()

    // Keyed on the tick, so a bump cancels any running scan and starts a new one; shots is not
    // reset to null, so the old list stays on screen until the new one arrives.
    LaunchedEffect(reloadTick) {
        // Scanning runs on the IO dispatcher so disk access never blocks composition.
        shots = withContext(Dispatchers.IO) {
            scanScreenshots(loadSources)
        }
    }

    // null while the first load is still running.
    val all = shots
    // Keeps list order and takes each instance's name from its first shot, e.g. shots for a, a, b
    // give [(a, nameA), (b, nameB)]; recomputed only when the list object changes.
    val instances = remember(all) {
        all.orEmpty()
            .distinctBy { it.instanceId }
            .map { it.instanceId to it.instanceName }
    }
    // A filter whose instance has no shots any more counts as none.
    val active = filter?.takeIf { id -> instances.any { it.first == id } }
    // Because active only ever names an instance present in all, visible is non-empty whenever all
    // is.
    val visible = remember(all, active) {
        all.orEmpty().filter { active == null || it.instanceId == active }
    }

    val viewed = selected
    if (viewed != null) {
        // Example for onDeleted: visible [A, B, C], deleting B selects C; deleting C then selects
        // B.
        ScreenshotViewer(
            shot = viewed,
            list = visible,
            onSelect = { selected = it },
            onClose = { selected = null },
            onDeleted = { deleted ->
                // Move to the next shot, else the previous one; with
                // none left, back to the grid.
                val i = visible.indexOfFirst { it == deleted }
                selected = visible.getOrNull(i + 1) ?: visible.getOrNull(i - 1)
                shots = all.orEmpty() - deleted
            },
        )
        // gridState is remembered above this early return, so the scroll position survives while
        // the viewer is open.
        return
    }

    // Adaptive fits as many columns as allow each at least 230dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(230.dp),
        state = gridState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = glassGap,
            end = 22.dp,
            top = 10.dp,
            bottom = 22.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(glassGap),
        horizontalArrangement = Arrangement.spacedBy(glassGap),
    ) {
        // Title, count, refresh and the instance filter chips.
        screenshotsItem(instances, all, reloadTickState, active, filterState)
        // Three cases: null is loading, empty means no screenshots at all, anything else shows the
        // filtered thumbnails.
        when {
            all == null -> {
                // maxLineSpan makes the item fill a whole row, whatever the column count.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = GlassBlue, strokeWidth = 2.dp)
                    }
                }
            }
            all.isEmpty() -> {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    EmptyState()
                }
            }

            else -> {
                // Keys by path so a card keeps its identity across deletes and reloads; the flag
                // tells ShotCard whether more than one instance exists.
                items(visible, key = { it.path.toString() }) { shot ->
                    ShotCard(shot, instances.size > 1) { selected = shot }
                }
            }
        }
    }
}
