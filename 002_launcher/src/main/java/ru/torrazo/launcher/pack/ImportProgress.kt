package ru.torrazo.launcher.pack

/** Прогресс шага переноса: подпись, сколько сделано и сколько всего. */
data class ImportProgress(val stage: String, val done: Int, val total: Int)
