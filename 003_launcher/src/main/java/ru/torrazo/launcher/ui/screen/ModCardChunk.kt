/*
 * Builds cards for a chunk of mods, keyed by file name. With duplicate names, the last card wins.
 */
package ru.torrazo.launcher.ui.screen

internal suspend fun modCardChunk(chunk: List<InstalledMod>): Map<String, ModCard> =
    chunk.associate { it.fileName to ModInfoCache.card(it.path) }
