/*
 * Flags which game loaders are enabled; supports maps each LoaderType to its flag.
 */
package ru.torrazo.launcher.api

import ru.torrazo.launcher.model.LoaderType

/** Какие загрузчики игры поддерживаются. */
data class LoaderSupport(
    val fabric: Boolean = false,
    val forge: Boolean = false,
    val neoforge: Boolean = false,
    val quilt: Boolean = false,
) {
    /**
     * VANILLA always passes; every other loader is false unless its flag is set.
     */
    fun supports(loader: LoaderType): Boolean = when (loader) {
        LoaderType.VANILLA -> true
        LoaderType.FABRIC -> fabric
        LoaderType.FORGE -> forge
        LoaderType.NEOFORGE -> neoforge
        LoaderType.QUILT -> quilt
    }
}
