package ru.torrazo.launcher.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.torrazo.launcher.api.DownloadMonitor

/** Следит за состоянием загрузки; сбор StateFlow не завершается сам. */
private suspend fun CoroutineScope.collectDownloadMetrics(viewModel: HomeViewModel, downloadMonitor: DownloadMonitor) {
    // The monitor runs in a sibling coroutine because the collect below suspends for as long as
    // the state flow is collected.
    launch {
        monitorDownloadMetrics(downloadMonitor)
    }
    downloadMonitor.state.collect(DownloadStateCollector(viewModel))
}
