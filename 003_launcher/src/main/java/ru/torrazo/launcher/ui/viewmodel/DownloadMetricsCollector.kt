/*
 * Forwards each download monitor snapshot, null included, straight into the view model's
 * _downloadMetrics state, replacing the previous value.
 */
package ru.torrazo.launcher.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

import ru.torrazo.launcher.api.DownloadMonitor

internal class DownloadMetricsCollector(private val viewModel: HomeViewModel) :
    FlowCollector<DownloadMonitor.Snapshot?> {
    override suspend fun emit(value: DownloadMonitor.Snapshot?) {
        viewModel._downloadMetrics.value = value
    }
}
