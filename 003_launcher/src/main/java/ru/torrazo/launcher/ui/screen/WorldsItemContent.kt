/*
 * Renders one row of the worlds list for an index by casting the item to a world and wiring the
 * row callbacks to shared states. busy holds the folder name of the world being worked on: that
 * row shows as selected, and every row is disabled while busy is non-null. Quick play is offered
 * only when canQuickPlay is set. Delete clears busy and launches deleteWorld, which sets notice
 * and reloads worlds. Asking to delete only stores the world in askDelete.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.torrazo.launcher.instance.WorldSaves
import ru.torrazo.launcher.model.Instance

/** Строка списка миров: [WorldRow] для мира с индексом из [items]. */
class WorldsItemContent(
        private val items: List<Any?>,
        private val canQuickPlay: Boolean,
        private val onPlayWorld: (String) -> Unit,
        private val scope: CoroutineScope,
        private val worlds: MutableState<List<WorldSaves.World>>,
        private val instance: Instance,
        private val busy: MutableState<String?>,
        private val notice: MutableState<String?>,
        private val askDelete: MutableState<WorldSaves.World?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Items must be worlds, because any other element makes this cast throw.
        val world = items[index] as WorldSaves.World
        // Callbacks are remembered per world, so a row keeps the same lambdas across
        // recompositions.
        WorldRow(
                world = world,
                selected = busy.value == world.folderName,
                enabled = busy.value == null,
                onQuickPlay =
                        if (canQuickPlay) remember(onPlayWorld, world) { { onPlayWorld(world.folderName) } }
                        else null,
                onPick = remember(world) { { pickWorld(world) } },
                onCopy = remember(world, scope, worlds, instance) { CopyWorldAction(world, busy, notice, scope, instance, worlds) },
                onDelete =
                        remember(world, scope, worlds, instance) {
                            {
                                busy.value = null
                                scope.launch { deleteWorld(world, notice, scope, instance, worlds) }
                            }
                        },
                onAskDelete = remember(world) { { askDelete.value = world } },
        )
    }
}
