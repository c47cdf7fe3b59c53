/*
 * Serializable set of loader kinds, each mapped by exhaustive when expressions to a display label
 * and an optional slug.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
enum class LoaderType {
    VANILLA,
    FABRIC,
    FORGE,
    NEOFORGE,
    QUILT;

    val displayName: String get() = when (this) {
        VANILLA  -> "Vanilla"
        FABRIC   -> "Fabric"
        FORGE    -> "Forge"
        NEOFORGE -> "NeoForge"
        QUILT    -> "Quilt"
    }

    /**
     * VANILLA alone yields null here, so callers must handle a missing slug.
     */
    val modrinthSlug: String? get() = when (this) {
        VANILLA  -> null
        FABRIC   -> "fabric"
        FORGE    -> "forge"
        NEOFORGE -> "neoforge"
        QUILT    -> "quilt"
    }
}
