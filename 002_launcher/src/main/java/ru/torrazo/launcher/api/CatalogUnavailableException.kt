package ru.torrazo.launcher.api

/** Каталог Modrinth недоступен: сеть, статус не 2xx или не тот ответ. */
class CatalogUnavailableException(message: String, cause: Throwable? = null) : Exception(message, cause)
