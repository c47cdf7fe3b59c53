/*
 * Serializable record of instances, an optional active id, and two reset flags.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when keys are missing.
 */
@Serializable
data class InstanceRegistry(
    val activeId: String? = null,
    val instances: List<Instance> = emptyList(),
    val legacyRamReset: Boolean = false,
    val playTimeReset: Boolean = false,
)
