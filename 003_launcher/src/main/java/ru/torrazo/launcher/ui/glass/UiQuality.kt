package ru.torrazo.launcher.ui.glass

/** Уровень качества отрисовки интерфейса. */
enum class UiQuality {
    FULL,

    MEDIUM,

    ECONOMY;

    companion object {
        /** Разбирает значение качества из конфига; неизвестное значение даёт `null`. */
        fun fromConfig(value: String): UiQuality? = when (value) {
            "full" -> FULL
            "medium" -> MEDIUM
            "economy" -> ECONOMY
            else -> null
        }
    }
}
