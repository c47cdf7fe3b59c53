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
        private val worldsDelegate: MutableState<List<WorldSaves.World>>,
        private val instance: Instance,
        private val busyDelegate: MutableState<String?>,
        private val noticeDelegate: MutableState<String?>,
        private val askDeleteDelegate: MutableState<WorldSaves.World?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast throws unless every entry in items is a WorldSaves.World.
        val world = items[index] as WorldSaves.World
        // A null busy value enables every row. A non-null one disables them all and marks only the
        // row whose folderName matches it.
        WorldRow(
                world = world,
                selected = busyDelegate.value == world.folderName,
                enabled = busyDelegate.value == null,
                onQuickPlay =
                        if (canQuickPlay) remember(onPlayWorld, world) { { onPlayWorld(world.folderName) } }
                        else null,
                onPick = remember(world) { { pickWorld(world) } },
                onCopy = remember(world, scope, worldsDelegate, instance) { CopyWorldAction(world, busyDelegate, noticeDelegate, scope, instance, worldsDelegate) },
                onDelete =
                        remember(world, scope, worldsDelegate, instance) {
                            {
                                // Busy is cleared before the delete starts, so rows stay enabled
                                // during deletion.
                                busyDelegate.value = null
                                // Deletion runs in the coroutine scope rather than in composition.
                                // The same scope is passed on, so the reload afterwards runs there
                                // too.
                                scope.launch { deleteWorld(world, noticeDelegate, scope, instance, worldsDelegate) }
                            }
                        },
                onAskDelete = remember(world) { { askDeleteDelegate.value = world } },
        )
    }
}
