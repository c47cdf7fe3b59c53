/*
 * Renders one cell of a lazy grid of instances: it picks the instance at the given index and
 * builds an InstanceCard whose callbacks either call the view model or write to state holders the
 * screen reads (pending delete confirmation, icon error, notice text).
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel

/**
 * Invoked per grid index, so every index the grid passes must exist in items.
 */
class InstancesGridItem(
    private val items: List<Instance>,
    private val viewModel: InstancesViewModel,
    private val onPlay: (Instance) -> Unit,
    private val onOpenDetail: (Instance) -> Unit,
    private val registry: State<InstancesScreenRegistry>,
    private val deleteConfirm: MutableState<Instance?>,
    private val iconError: MutableState<Instance?>,
    private val notice: MutableState<String?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val instance = items[index]
        // Server-managed instances get null delete and remove callbacks; the card is active only
        // when its id equals the registry's activeId.
        InstanceCard(
            instance = instance,
            isActive = instance.id == registry.value.activeId,
            onPlay = {
                viewModel.select(instance)
                onPlay(instance)
            },
            onOpenDetail = { onOpenDetail(instance) },
            onStop = { viewModel.stop(instance) },
            onClearIconError = {
                viewModel.clearIcon(instance)
                iconError.value = instance
            },
            onRequestDelete = if (instance.serverManaged) null else ({ deleteConfirm.value = instance }),
            onRemove = if (instance.serverManaged) null else ({ viewModel.remove(instance) }),
            onNotice = {
                viewModel.notice(instance) { message -> notice.value = message }
            },
        )
    }
}
