package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

/** Ответ на загрузку скина: `{"skin": {...}}`. */
@Serializable
data class UploadedSkin(val skin: LibrarySkin? = null)
