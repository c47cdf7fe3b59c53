package ru.torrazo.launcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// One SSO event report.
@Serializable
data class SsoEventReport(
    @SerialName("install_id") val installId: String,
    val version: String,
    val os: String,
    val event: String
)
