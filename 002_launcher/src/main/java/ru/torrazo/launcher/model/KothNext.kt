/*
 * Serializable record of an optional KothSlot, a minute count and a live flag; every field has a
 * default.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class KothNext(
    val slot: KothSlot? = null,
    val inMinutes: Int = 0,
    val live: Boolean = false,
)
