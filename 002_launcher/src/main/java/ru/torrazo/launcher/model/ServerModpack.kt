/*
 * Holds a serializable description of a modpack: name, version, loader, and mod and shaderpack
 * entry lists.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoded input may omit any field.
 */
@Serializable
data class ServerModpack(
    val name: String = "Altera RP",
    val version: Int = 1,
    val description: String = "",
    val mcVersion: String = "",
    val loader: String = "fabric",
    val mods: List<ModpackEntry> = emptyList(),
    val shaderpacks: List<ModpackEntry> = emptyList()
)
