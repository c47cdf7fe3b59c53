/*
 * Shows the screenshots in an adaptive grid under a header that filters by instance and triggers
 * reloads. The screenshots are scanned on the IO dispatcher inside an effect keyed on a reload
 * counter, so bumping the counter rescans. While loading, the grid shows placeholders; otherwise
 * it shows tiles or an empty message.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.screenshot.Screenshot
import ru.torrazo.launcher.screenshot.ScreenshotLibrary
import ru.torrazo.launcher.screenshot.ScreenshotSource

@Composable
fun ScreenshotsScreen(loadSources: (() -> List<ScreenshotSource>)? = null) {
    // null while the screenshots are still being loaded
    var shots by remember { mutableStateOf<List<Screenshot>?>(null) }
    // Empty means no filter; any other value keeps only shots whose instance equals it.
    var filter by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Screenshot?>(null) }
    // Because this is the effect key, each increment restarts loading, and the old list stays
    // visible until the new one arrives.
    var reloadTick by remember { mutableStateOf(0) }

    // Loads on open and again on each reload; without given sources the registry's are scanned.
    LaunchedEffect(reloadTick) {
        shots = withContext(Dispatchers.IO) {
            scanScreenshots(loadSources ?: ScreenshotLibrary::sourcesFromRegistry)
        }
    }

    // Copied into plain locals so every check below sees one snapshot, and null checks can
    // smart-cast, which delegated vars can't.
    val all = shots
    val active = filter
    // Keeps first-appearance order, so shots from A, B, A give [A, B].
    val instances = all.orEmpty().map { it.instance }.distinct()
    val visible = all.orEmpty().filter { active.isEmpty() || it.instance == active }

    // Each column is at least 220dp, so a 700dp width gives 3 columns.
    LazyVerticalGrid(columns = GridCells.Adaptive(220.dp)) {
        // header spans the whole row
        item(span = { GridItemSpan(maxLineSpan) }) {
            ScreenshotsHeader(
                instances = instances,
                total = all?.size ?: 0,
                active = active,
                onFilter = { filter = it },
                onReload = { reloadTick++ },
            )
        }
        if (all == null) {
            // placeholder tiles while loading
            items(6) { ScreenshotPlaceholder() }
        } else if (visible.isEmpty()) {
            // Shown both when nothing was found and when the filter matches no shot.
            item(span = { GridItemSpan(maxLineSpan) }) { ScreenshotsEmpty() }
        } else {
            // Keying by path keeps tile identity across reloads; lazy grids need these keys to be
            // unique.
            items(visible, key = { it.path.toString() }) { shot ->
                ScreenshotTile(shot, instances, onClick = { selected = shot })
            }
        }
    }
}
