package ru.torrazo.launcher.pack

/** Сколько чего найдено в папке. */
data class ContentCounts(
    val mods: Int = 0,
    val worlds: Int = 0,
    val resourcepacks: Int = 0,
    val shaderpacks: Int = 0,
    val hasConfig: Boolean = false,
    val hasOptions: Boolean = false,
)
