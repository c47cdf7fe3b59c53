/*
 * Describes one game version by its id, type and release time.
 */
package ru.torrazo.launcher.api

data class McVersion(
    val id: String,
    val type: McVersionType,
    val releaseTime: String = "",
)
