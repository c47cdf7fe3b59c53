/*
 * Maps each LoaderType to one shared resolver object, so callers choose install and launch
 * behaviour by loader type.
 */
package ru.torrazo.launcher.instance

import ru.torrazo.launcher.model.LoaderType

/**
 * Singleton-фабрика [LoaderResolver] по [LoaderType].
 */
object LoaderResolverFactory {

    /**
     * With no else branch, any new LoaderType value must be mapped here before this compiles.
     */
    fun get(loader: LoaderType): LoaderResolver = when (loader) {
        LoaderType.VANILLA -> VanillaResolver
        LoaderType.FABRIC -> FabricResolver
        LoaderType.FORGE -> ForgeResolver
        LoaderType.NEOFORGE -> NeoForgeResolver
        LoaderType.QUILT -> QuiltResolver
    }
}
