/*
 * Lists the three guide tabs, each with its displayed title.
 */
package ru.torrazo.launcher.ui.screen

/** Вкладки справочника. */
internal enum class GuideTab(val title: String) {
    WIKI("Вики и правила"), CLASSES("Классы"), BESTIARY("Бестиарий")
}
