package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torrazo.launcher.ui.glass.enterRise
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.screenTitleStyle

// Grid item with the title, the status line, the refresh button and the filter chips.
private fun androidx.compose.foundation.lazy.grid.LazyGridScope.screenshotsItem(
    instances: List<Pair<String, String>>,
    all: List<Screenshot>?,
    reloadTick: MutableState<Int>,
    active: String?,
    filter: MutableState<String>,
) {
    item {
        Column(
            Modifier.enterRise(1).padding(start = 4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight takes the remaining width, so the refresh button stays pinned to the
                // end of the row.
                Column(Modifier.weight(1f)) {
                    Text("Скриншоты", style = screenTitleStyle)
                    // Three states: null means the list is not known yet, empty gets its own line,
                    // and only a non-empty list shows a count with a word form picked by plural.
                    val subtitle = when {
                        all == null -> "Ищу снимки…"
                        all.isEmpty() -> "Снимки из всех сборок"
                        else -> {
                            val n = all.size
                            "$n ${
                                plural(n, "снимок", "снимка", "снимков")
                            } · F2 в игре — новый появится здесь"
                        }
                    }
                    Text(subtitle, color = AlteraColors.textMuted, fontSize = 14.sp)
                }
                // Each press raises the tick by one; the same value is never written twice in a
                // row.
                ActionButton("Обновить", Icons.Default.Refresh, onClick = {
                    writeReloadTick(reloadTick, readReloadTick(reloadTick) + 1)
                })
            }
            // The instance filter is shown only when there is more than one instance.
            if (instances.size > 1) Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null filter means no instance is selected, so this chip is active exactly
                // then.
                FilterChip("Все", active == null) { setFilter(filter, null) }
                // Pairs are (id, name): the name is shown, but the id is what gets stored and
                // compared.
                instances.forEach { (id, name) ->
                    FilterChip(name, active == id) { selectFilter(id, filter) }
                }
            }
        }
    }
}
