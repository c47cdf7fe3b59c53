package ru.torrazo.launcher.mod

import kotlinx.serialization.Serializable

/** `mods/.altera-mods.json`: какая версия модпака синхронизирована и какие файлы в неё входят. */
@Serializable
data class ModManifest(
    val modpackName: String,
    val modpackVersion: Int,
    val requiredFileNames: List<String>,
    val syncedAt: Long,
    val complete: Boolean = false,
)
