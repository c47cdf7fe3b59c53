/*
 * Holds one launcher instance as an immutable serializable record: game version and loader, launch
 * and window settings, play statistics, and server-management options.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input; createdAt's default is evaluated per
 * construction, so each instance built without it takes the current time.
 */
@Serializable
data class Instance(
    val id: String,
    val name: String,
    val mcVersion: String,
    val loaderType: LoaderType = LoaderType.FABRIC,
    val loaderVersion: String? = null,

    val jvmArgs: String = "",
    val ramMb: Int = 4096,
    val windowWidth: Int = 854,
    val windowHeight: Int = 480,
    val fullscreen: Boolean = false,

    val javaPath: String = "",  // Юзер может указать кастомный Java

    val createdAt: Long = System.currentTimeMillis(),
    val lastPlayed: Long = 0,
    val totalPlayTime: Long = 0,

    val iconPath: String? = null,

    // Server management fields
    val serverManaged: Boolean = false,
    val serverIp: String? = null,
    val modProfileName: String = "default",
    val alteraClient: Boolean = false,
    val graphicsPreset: String = "auto",
)
