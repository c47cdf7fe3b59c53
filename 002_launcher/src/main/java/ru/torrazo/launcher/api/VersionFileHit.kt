/*
 * Models a JSON hit that carries an optional project_id value.
 */
package ru.torrazo.launcher.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing project_id key decodes to null through the default.
 */
@Serializable
data class VersionFileHit(
    @SerialName("project_id") val projectId: String? = null
)
