package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * KoTH slot.
 * @property dayName Day of the week.
 * @property time Time of the event.
 */
@Serializable
data class KothSlot(
    val dayName: String = "",
    val time: String = ""
)
