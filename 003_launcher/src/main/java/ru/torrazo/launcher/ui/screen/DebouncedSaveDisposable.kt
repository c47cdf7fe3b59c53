package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** На уходе с экрана сохраняем последнее состояние, если оно ещё не сохранено. */
internal class DebouncedSaveDisposable<T>(
    private val latestValue: State<T>,
    private val latestStored: State<T>,
    private val latestSave: State<(T) -> Unit>,
) : DisposableEffectResult {
    /**
     * Values are read through State at dispose time, so the latest ones are compared. The save
     * runs only when they differ by equals.
     */
    override fun dispose() {
        if (latestValue.value != latestStored.value) latestSave.value(latestValue.value)
    }
}
