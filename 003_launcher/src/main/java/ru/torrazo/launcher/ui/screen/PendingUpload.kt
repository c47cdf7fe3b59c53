package ru.torrazo.launcher.ui.screen

/** Файл, ожидающий подтверждения слим/classic (slimGuess — подсказка). */
internal class PendingUpload(
    val bytes: ByteArray,
    val fileName: String,
    val slimGuess: Boolean,
)
