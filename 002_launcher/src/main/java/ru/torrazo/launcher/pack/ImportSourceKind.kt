/*
 * Names the four import sources, each with a Russian title for display.
 */
package ru.torrazo.launcher.pack

/** Источник сборки. */
enum class ImportSourceKind(val title: String) {
    MRPACK("Файл .mrpack"),
    PRISM("Prism Launcher / MultiMC"),
    TLAUNCHER("TLauncher / папка .minecraft"),
    CURSEFORGE("CurseForge"),
}
