package ru.torrazo.launcher.ui.screen

import java.nio.file.Path

import ru.torrazo.launcher.mod.ModUpdater

/**
 * Проверяет наличие обновлений для локальных файлов модов инстанса [ModUpdatesState.instance].
 */
internal suspend fun ModUpdatesState.checkLocalMods(
    files: List<Path>,
): ModUpdater.CheckResult {
    // Файлы, для которых не удалось посчитать хеш, пропускаются.
    val mods = files.mapNotNull { f ->
        runCatching { ModUpdater.LocalMod(f, ModInfoCache.hashOf(f)) }.getOrNull()
    }
    // The list may be shorter than files, or even empty when every hash fails, and the check still
    // runs with it.
    return ModUpdater.check(instance, mods)
}
