/*
 * Holds the outcome of a pack export and turns it into a one-line status message that lists the
 * mods, the worlds if there are any, and how the files were stored.
 */
package ru.torrazo.launcher.pack

import java.nio.file.Path

data class ExportReport(
    val target: Path,
    val linked: Int,
    val embedded: Int,
    val mods: Int,
    val worlds: Int,
    /** Modrinth не ответил — моды положены в файл целиком. */
    val modrinthOffline: Boolean,
) {
    fun summary(): String {
        val modsTxt = "$mods ${ruPlural(mods, "мод", "мода", "модов")}"
        val worldsTxt = if (worlds > 0) ", ${worlds} ${ruPlural(worlds, "мир", "мира", "миров")}" else ""
        // The offline case is checked first, so it wins even when linked is above zero.
        val how = when {
            modrinthOffline -> "Modrinth не ответил — моды положены в файл целиком"
            linked > 0 -> "$linked ${ruPlural(linked, "файл", "файла", "файлов")} — ссылками на Modrinth, остальное внутри"
            else -> "всё внутри файла"
        }
        return "Сохранено: $modsTxt$worldsTxt. $how"
    }
}
