package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * ModProfileManifest — реестр всех установленных модов.
 */
@Serializable
data class ModProfileManifest(
    val mods: List<InstalledMod> = emptyList(),
)
