package ru.torrazo.launcher.instance

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import java.nio.file.Path
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance

object FabricResolver : LoaderResolver {

    private const val FABRIC_META = "https://meta.fabricmc.net/v2/versions/loader"

    override suspend fun install(instance: Instance, mcDir: Path, javaPath: String, log: (String) -> Unit) {
        // The blocking install runs on the IO dispatcher so the caller's dispatcher is never held.
        withContext(Dispatchers.IO) { installLoader(mcDir, instance, log) }
    }

    override suspend fun resolveLibraries(instance: Instance, mcDir: Path, log: (String) -> Unit): List<Path> =
        withContext(Dispatchers.IO) { resolveLoaderLibraries(mcDir, instance, log) }

    override fun getMainClass(instance: Instance): String = FABRIC_MAIN

    override fun getProfileDir(mcDir: Path, mcVersion: String): Path? =
        VersionResolver.findFabricProfileDir(mcDir, mcVersion)

    // Returns the first loader marked stable for the given game version,
    // or the first loader listed if none is marked stable.
    internal suspend fun fetchLatestStableLoader(mc: String): String? {
        val body: String = HttpEngine.client.get("${FABRIC_META}/$mc").bodyAsText()
        val entries = HttpEngine.json.decodeFromString<List<FabricLoaderEntry>>(body)
        // Both branches yield null on an empty list. An entry missing its loader field decodes to
        // an empty version, which would be returned as-is.
        return entries.firstOrNull { it.loader.stable }?.loader?.version
            ?: entries.firstOrNull()?.loader?.version
    }

    // Run a nullable suspending [block] up to [times] times, with a growing delay
    // between attempts. Returns null only after every attempt returned null or threw.
    internal suspend fun <T : Any> retryNullable(times: Int, block: suspend () -> T?): T? {
        repeat(times) { attempt ->
            try {
                // A thrown exception counts the same as a null result and triggers a retry. If
                // times <= 0, block never runs and null is returned.
                val result = block()
                if (result != null) return result
            } catch (_: Exception) { /* fall through to backoff/retry */ }
            // Backoff grows linearly: 1500 ms after the first failure, 3000 ms after the second,
            // and none after the last attempt. With times = 3, the worst case waits 4.5 s in
            // total.
            if (attempt < times - 1) delay(1_500L * (attempt + 1))
        }
        return null
    }

    /**
     * Defaults let entries with absent fields decode without failing.
     */
    @Serializable private data class FabricLoaderEntry(val loader: FabricLoaderVer = FabricLoaderVer())
    @Serializable private data class FabricLoaderVer(val version: String = "", val stable: Boolean = false)

    private const val FABRIC_MAIN = "net.fabricmc.loader.impl.launch.knot.KnotClient"
    private const val FABRIC_MAVEN = "https://maven.fabricmc.net"
}
