/*
 * Supplies NeoForge loader support by delegating install and library resolution to installNeoForge
 * and resolveNeoForgeLibraries, and by always reporting the bootstrap launcher as main class. An
 * installed profile is found by scanning mcDir/versions for a NeoForge directory whose JSON
 * inherits from the exact MC version; getProfileDir and getExtraJvmArgs share that lookup. Version
 * selection downloads the Maven metadata, gathers every version string, keeps those matching the
 * MC version and picks the last. Extra JVM arguments come from the profile's first jvm array with
 * placeholders substituted.
 */
package ru.torrazo.launcher.instance

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.util.regex.Pattern
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.util.SizeGuard

object NeoForgeResolver : LoaderResolver {

    private val NEOFORGE_MAVEN = "https://maven.neoforged.net/releases/net/neoforged/neoforge"
    /**
     * Maven metadata XML listing the published NeoForge versions; resolveNeoForgeVersion scans it
     * for version entries.
     */
    private val NEOFORGE_METADATA = "https://maven.neoforged.net/releases/net/neoforged/neoforge/maven-metadata.xml"
    private val NEOFORGE_MAIN = "cpw.mods.bootstraplauncher.BootstrapLauncher"

    override suspend fun install(instance: Instance, mcDir: Path, javaPath: String, log: (String) -> Unit) {
        installNeoForge(mcDir, instance, log, javaPath)
    }

    override suspend fun resolveLibraries(instance: Instance, mcDir: Path, log: (String) -> Unit): List<Path> =
        resolveNeoForgeLibraries(instance, mcDir, log)

    override fun getMainClass(instance: Instance): String {
        return NEOFORGE_MAIN
    }

    override fun getProfileDir(mcDir: Path, mcVersion: String): Path? {
        return findNeoForgeProfile(mcDir, mcVersion)
    }

    override fun getExtraJvmArgs(instance: Instance, mcDir: Path): List<String> {
        val profileDir = findNeoForgeProfile(mcDir, instance.mcVersion) ?: return emptyList()
        // The profile JSON is named after its directory, e.g.
        // versions/neoforge-21.0.5/neoforge-21.0.5.json.
        val profileJson = profileDir.resolve("${profileDir.fileName}.json")

        if (!Files.exists(profileJson)) return emptyList()

        // JVM options come from the profile's arguments.jvm section
        return try {
            val content = SizeGuard.readString(profileJson, SizeGuard.MANIFEST_MAX_BYTES, "NeoForge profile JSON")
            extractJvmArgs(content, mcDir)
        } catch (e: Exception) {
            // Any exception while reading or scanning the profile yields no extra arguments
            // instead of failing the launch.
            emptyList()
        }
    }

    internal suspend fun resolveNeoForgeVersion(mcVersion: String, log: (String) -> Unit): String? {
        return try {
            val metadataXml = HttpEngine.client.get(NEOFORGE_METADATA).bodyAsText()

            // Parse XML to find latest NeoForge version matching MC version
            // NeoForge versioning: <mc_minor>.<mc_patch>.<nf_build> (e.g., 20.4.x for MC 1.20.4)
            val versionPattern = Pattern.compile("<version>([^<]+)</version>")
            // A regex scan over the raw XML collects every version element in document order.
            val matcher = versionPattern.matcher(metadataXml)
            val allVersions = mutableListOf<String>()

            while (matcher.find()) {
                allVersions.add(matcher.group(1))
            }

            // Filter versions matching the MC version
            // MC 1.20.4 -> NeoForge 20.4.x
            // MC 1.21   -> NeoForge 21.0.x
            // MC 1.20.1 -> NeoForge 47.x.x (legacy)
            val mcMinor = extractMcMinor(mcVersion)

            val matchingVersions = allVersions.filter { nfVer ->
                neoForgeMatchesMcVersion(nfVer, mcVersion, mcMinor)
            }

            if (matchingVersions.isEmpty()) {
                log("  [WARN] No NeoForge versions found for MC $mcVersion")
                return null
            }
            // Returns the last matching entry in the metadata's order.
            matchingVersions.last()
        } catch (e: Exception) {
            log("  [WARN] Failed to fetch NeoForge versions: ${e.message}")
            null
        }
    }

    private fun neoForgeMatchesMcVersion(nfVersion: String, mcVersion: String, mcMinor: Int?): Boolean {
        val nfParts = nfVersion.split(".")
        if (nfParts.isEmpty()) return false
        // A version whose leading part is not numeric never matches.
        val nfMajor = nfParts[0].toIntOrNull() ?: return false
        // For MC 1.20.4, mcMinor is 20 and mcPatch 4, so NeoForge 20.4.167 matches (major 20,
        // minor 4); for MC 1.21 the missing patch counts as 0, so 21.0.x matches.
        return if (mcMinor != null && nfMajor == mcMinor) {
            // NeoForge new format: major.minor.patch, where minor is the MC patch (missing patch counts as 0)
            val mcPatch = mcVersion.split(".").getOrNull(2)?.toIntOrNull() ?: 0
            val nfMinor = nfParts.getOrNull(1)?.toIntOrNull() ?: 0
            nfMinor == mcPatch
        } else {
            // Legacy format: 47.x.x for MC 1.20.1
            mcVersion == "1.20.1" && nfMajor == 47
        }
    }

    /**
     * Returns the second number only for versions starting with "1.": "1.20.4" gives 20, while
     * "24w10a" gives null, which leaves only the legacy check in neoForgeMatchesMcVersion.
     */
    private fun extractMcMinor(mcVersion: String): Int? {
        val parts = mcVersion.split(".")
        return if (parts.size >= 2 && parts[0] == "1") {
            parts[1].toIntOrNull()
        } else null
    }

    internal fun findNeoForgeProfile(mcDir: Path, mcVersion: String): Path? {
        val versionsDir = mcDir.resolve("versions")
        if (!Files.isDirectory(versionsDir)) return null

        // use closes the directory stream; if several profiles qualify, the one returned depends
        // on the order of the directory listing.
        Files.list(versionsDir).use { dirs ->
            return dirs
                .filter { it.fileName.toString().let { n -> n.startsWith("neoforge-") || n.contains("neoforge") } }
                .filter { Files.exists(it.resolve("${it.fileName}.json")) }
                .filter {
                    val profileJson = it.resolve("${it.fileName}.json")
                    // An unreadable profile file is treated as not matching rather than aborting
                    // the search.
                    try {
                        val content = Files.readString(profileJson)
                        // A profile qualifies only if it inherits from exactly the MC version.
                        Pattern.compile("\"inheritsFrom\"\\s*:\\s*\"" + Pattern.quote(mcVersion) + "\"").matcher(content).find()
                    } catch (_: Exception) { false }
                }
                .findFirst()
                .orElse(null)
        }
    }

    private fun extractJvmArgs(profileJson: String, mcDir: Path): List<String> {
        // Parse the JSON to find arguments.jvm; every string entry is taken
        val args = mutableListOf<String>()

        // Find the jvm section
        val jvmSection = findJsonArraySection(profileJson, "jvm")
        if (jvmSection != null) {
            // Extract string entries from the jvm array
            val argPattern = Pattern.compile("\"([^\"]+)\"")
            val matcher = argPattern.matcher(jvmSection)
            while (matcher.find()) {
                // Each quoted string found inside the jvm section becomes one argument.
                var arg = matcher.group(1)
                // Replace ${...} variables
                arg = arg.replace("\${library_directory}", mcDir.resolve("libraries").toString())
                    .replace("\${classpath_separator}", System.getProperty("path.separator"))
                    .replace("\${version_name}", "neoforge")
                args.add(arg)
            }
        }

        return args
    }

    /**
     * Finds the first "jvm" key, then the first '[' after it, and returns the text up to its
     * matching ']'. For "jvm": ["-Da", ["x"]] the depth runs 1, 2, 1, 0, so the whole outer array
     * is returned with its brackets.
     */
    private fun findJsonArraySection(json: String, arrayName: String): String? {
        val key = "\"$arrayName\""
        val keyIdx = json.indexOf(key)
        if (keyIdx == -1) return null

        val bracketStart = json.indexOf('[', keyIdx)
        if (bracketStart == -1) return null

        var depth = 0
        for (i in bracketStart until json.length) {
            when (json[i]) {
                '[' -> depth++
                ']' -> {
                    depth--
                    if (depth == 0) return json.substring(bracketStart, i + 1)
                }
            }
        }
        // Reached when the key or '[' is found but the array never closes, so callers receive
        // null.
        return null
    }
}
