package ru.torrazo.launcher.pack

import kotlinx.serialization.Serializable

/** `modrinth.index.json` сборки `.mrpack`. */
@Serializable
data class MrpackIndex(
    val formatVersion: Int = 1,
    val game: String = "minecraft",
    val versionId: String = "",
    val name: String = "",
    val summary: String? = null,
    val files: List<MrpackFile> = emptyList(),
    val dependencies: Map<String, String> = emptyMap(),
)

/** Файл индекса: путь в папке игры, хэши (`sha1`, `sha512`), где нужен и откуда качать. */
@Serializable
data class MrpackFile(
    val path: String,
    val hashes: Map<String, String> = emptyMap(),
    val env: MrpackEnv? = null,
    val downloads: List<String> = emptyList(),
    val fileSize: Long = 0,
)
