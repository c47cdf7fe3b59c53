package ru.torrazo.launcher.pack

/** Файл для скачивания: адрес, размер и необязательный хэш SHA-512. */
data class RemoteFile(
    val url: String,
    val size: Long,
    val sha512: String?,
)
