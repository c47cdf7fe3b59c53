/*
 * Defines the launcher's navigation screens, each pairing a Russian display label with an icon key
 * string.
 */
package ru.torrazo.launcher.ui

/**
 * Ekrany nawigacji launchera
 */
enum class Screen(val displayName: String, val icon: String) {
    /**
     * Declaration order fixes each entry's ordinal and iteration order.
     */
    HOME("Главная", "home"),
    NEWS("Новости", "news"),
    WORLD("Мир", "world"),
    GUIDE("Справочник", "guide"),
    INSTANCES("Сборки", "folder"),
    SCREENSHOTS("Скриншоты", "photos"),
    PROFILE("Профиль", "user"),
    SETTINGS("Настройки", "settings"),
    CONSOLE("Консоль", "terminal")
}
