package ru.torrazo.launcher.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.torrazo.launcher.api.DownloadMonitor

/** Следит за состоянием загрузки; сбор StateFlow не завершается сам. */
internal suspend fun CoroutineScope.collectDownloadMetrics(viewModel: HomeViewModel, downloadMonitor: DownloadMonitor) {
    // The monitor runs in a sibling coroutine because the collect below suspends for as long as
    // the state flow is collected.
    launch {
        tickDownloadMonitor(downloadMonitor)
    }
    downloadMonitor.state.collect(DownloadMetricsCollector(viewModel))
}
