/*
 * Lists eight fixed error categories, each paired with a Russian display name held in ruName.
 */
package ru.torrazo.launcher.error

/** Категории ошибок с русскими названиями. */
enum class ErrorCategory(val ruName: String) {
    NETWORK("Сеть"),
    JAVA("Java"),
    GAME_FILES("Файлы игры"),
    LAUNCH("Запуск"),
    UPDATE("Обновление"),
    AUTH("Аккаунт"),
    ENVIRONMENT("Система"),
    OTHER("Прочее"),
}
