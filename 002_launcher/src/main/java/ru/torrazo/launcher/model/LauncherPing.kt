/*
 * Serializable ping carrying install id, version, OS and architecture; installId is serialized
 * under the name install_id.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LauncherPing(
    @SerialName("install_id") val installId: String,
    val version: String,
    val os: String,
    val arch: String
)
