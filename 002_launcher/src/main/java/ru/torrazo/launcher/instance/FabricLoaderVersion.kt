package ru.torrazo.launcher.instance

import ru.torrazo.launcher.model.Instance

/** Fetches the latest stable fabric-loader version for the instance's Minecraft version. */
suspend fun fabricLoaderVersion(instance: Instance): String? =
    FabricResolver.fetchLatestStableLoader(instance.mcVersion)
