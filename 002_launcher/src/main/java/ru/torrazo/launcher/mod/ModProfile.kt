package ru.torrazo.launcher.mod

import kotlinx.serialization.Serializable
import ru.torrazo.launcher.model.InstalledMod

/** `altera-profiles/<name>/profile.json`: имя профиля и его моды. */
@Serializable
data class ModProfile(
    val name: String,
    val mods: List<InstalledMod> = emptyList(),
)
