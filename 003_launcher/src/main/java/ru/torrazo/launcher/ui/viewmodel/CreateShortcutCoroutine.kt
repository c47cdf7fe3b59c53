/*
 * Creates a desktop shortcut on the calling dispatcher, then hands the resulting Result with its
 * path to the callback on the Main dispatcher.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Path

import kotlin.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.system.DesktopShortcut

/** Создаёт ярлык на рабочем столе, колбэк дёргаем уже на UI-потоке. */
internal suspend fun createShortcutCoroutine(instance: Instance, onResult: (Result<Path>) -> Unit) {
    val result = DesktopShortcut.create(instance)
    withContext(Dispatchers.Main) { createShortcutResult(onResult, result) }
}
