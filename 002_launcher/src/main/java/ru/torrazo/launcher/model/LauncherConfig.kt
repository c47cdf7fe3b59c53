/*
 * Holds the launcher's settings as one immutable value that kotlinx.serialization can encode and
 * decode, with a default for every field.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any absent key from these defaults. Every property is
 * a val, so changing a setting means making a new instance with copy().
 */
@Serializable
data class LauncherConfig(
    val version: Int = 3,
    val nickname: String = "",
    val profiles: List<String> = emptyList(),
    val lastInstanceId: String? = null,
    val javaPath: String = "",
    val theme: String = "dark",
    val language: String = "ru",
    val checkUpdates: Boolean = true,
    val sendTelemetry: Boolean = true,
    val closeOnLaunch: Boolean = false,
    val showConsole: Boolean = false,
    val disableGpuForce: Boolean = false,
    val autoDownloadUpdates: Boolean = true,
    val deltaUpdates: Boolean = false,
    val uiQuality: String = "auto",
    val window: WindowPrefs? = null,
    val discordActivity: Boolean = true,
    val kothReminders: Boolean = true
)
