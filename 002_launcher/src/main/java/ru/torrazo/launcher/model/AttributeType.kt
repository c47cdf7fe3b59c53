/*
 * Serializable enum of three attribute kinds; it is serialized by constant name, so renaming a
 * constant changes stored values.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
enum class AttributeType {
    TEXT,
    BADGE,
    PROGRESS_BAR,
}
