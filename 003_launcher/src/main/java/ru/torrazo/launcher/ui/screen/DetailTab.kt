package ru.torrazo.launcher.ui.screen

/** Вкладки экрана деталей сборки. */
internal enum class DetailTab(val label: String) {
    /**
     * Each label is the tab caption shown to the user; entries keep declaration order.
     */
    CONTENT("Контент"), WORLDS("Миры"), SETTINGS("Настройки")
}
