/*
 * Holds the outcome of an import; summary() turns only the counts into one Russian sentence, and
 * failed and leftBehind are not used there.
 */
package ru.torrazo.launcher.pack

/** Итог переноса: подсчёты, список неудач и того, что осталось позади. */
data class ImportReport(
    val counts: ContentCounts,
    val failed: List<String> = emptyList(),
    val leftBehind: List<String> = emptyList(),
) {
    /** "Перенесено: 142 мода, 3 мира, настройки" */
    fun summary(): String {
        // Only nonzero counts are listed, in a fixed order (mods, worlds, resource packs,
        // shaders), each with its plural form from ruPlural: 142 mods gives "142 мода".
        val parts = buildList {
            if (counts.mods > 0) {
                add("${counts.mods} ${ruPlural(counts.mods, "мод", "мода", "модов")}")
            }
            if (counts.worlds > 0) {
                add("${counts.worlds} ${ruPlural(counts.worlds, "мир", "мира", "миров")}")
            }
            if (counts.resourcepacks > 0) {
                add("${counts.resourcepacks} ${ruPlural(counts.resourcepacks, "ресурс-пак", "ресурс-пака", "ресурс-паков")}")
            }
            if (counts.shaderpacks > 0) {
                add("${counts.shaderpacks} ${ruPlural(counts.shaderpacks, "шейдер", "шейдера", "шейдеров")}")
            }
            // A config folder or an options file adds one shared "настройки" item.
            if (counts.hasConfig || counts.hasOptions) add("настройки")
        }
        // With no parts, the report says there was nothing to transfer.
        return when {
            parts.isEmpty() -> "Переносить было нечего: сборка пустая"
            else -> "Перенесено: " + parts.joinToString(", ")
        }
    }
}
