package ru.torrazo.launcher.error

/**
 * Исключение с привязанной типизированной [error]. [technical] — необязательная
 * отладочная деталь; если задана, становится сообщением исключения.
 */
class AlteraException(
    val error: LauncherError,
    val technical: String? = null,
    cause: Throwable? = null,
) : Exception(technical ?: error.userMessage, cause)
