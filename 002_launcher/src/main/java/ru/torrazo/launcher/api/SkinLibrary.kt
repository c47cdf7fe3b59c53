package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

/** The user's skins, the active skin id and the library limit. */
@Serializable
data class SkinLibrary(
    val skins: List<LibrarySkin> = emptyList(),
    val activeId: Long? = null,
    val limit: Int = SkinLibraryApi.DEFAULT_LIMIT,
)
