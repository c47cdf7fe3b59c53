/*
 * Holds one serializable label-value pair, optionally with icon URL, display type and color.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input; then TEXT or null applies.
 */
@Serializable
data class ProfileAttribute(
    val label: String,
    val value: String,
    val iconUrl: String? = null,
    val displayType: AttributeType = AttributeType.TEXT,
    val color: String? = null,
)
