package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

/** Состояние запроса на смену скина: [status] DONE, SAVED_OFFLINE или иной (неудача), [note] — пояснение. */
@Serializable
data class SkinRequestStatus(val status: String = "", val finished: Boolean = false, val note: String? = null)
