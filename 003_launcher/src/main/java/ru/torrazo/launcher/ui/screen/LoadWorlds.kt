package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.instance.WorldSaves
import ru.torrazo.launcher.model.Instance

/** Список миров сборки; при ошибке — пустой. */
internal suspend fun loadWorlds(instance: Instance): List<WorldSaves.World> =
    runCatching { WorldSaves.list(InstanceRegistryManager.getGameDir(instance)) }.getOrDefault(emptyList())
