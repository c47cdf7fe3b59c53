/*
 * Serializable error report with a numeric code and optional context text, which defaults to null;
 * installId is serialized under the name install_id.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LauncherErrorReport(
    @SerialName("install_id") val installId: String,
    val code: Int,
    val version: String,
    val os: String,
    val context: String? = null
)
