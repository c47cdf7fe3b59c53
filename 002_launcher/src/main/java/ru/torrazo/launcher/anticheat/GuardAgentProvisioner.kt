package ru.torrazo.launcher.anticheat

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import ru.torrazo.launcher.util.IntegrityVerifier

/**
 * Locates and stages the guard Java agent for injection into Minecraft.
 *
 * Resolution order:
 *  1. Bundled classpath resource `/agent/mcrt.jar`.
 *  2. The build output `guard-agent/build/libs/altera-guard-agent.jar`
 *     (only when the system property `altera.guard.dev` is `true`).
 *
 * The bundled agent jar is staged into the launcher's `.runtime/` directory
 * and returned together with its SHA-256.
 */
object GuardAgentProvisioner {

    data class Agent(val path: Path, val sha256: String)

    private const val RESOURCE = "/agent/mcrt.jar"
    private const val RESOURCE_SHA = "/agent/mcrt.jar.sha256"

    fun resolve(launcherDir: Path): Agent? {
        val resStream = GuardAgentProvisioner::class.java.getResourceAsStream(RESOURCE)
        if (resStream != null) {
            // Any staging failure yields null and skips the dev fallback, since the bundled
            // resource takes precedence whenever it exists.
            return try {
                val staged = launcherDir.resolve(".runtime").resolve("mcrt.jar")
                Files.createDirectories(staged.parent)
                // `use` closes the resource stream even if the copy throws.
                resStream.use { Files.copy(it, staged, StandardCopyOption.REPLACE_EXISTING) }
                val actual = IntegrityVerifier.sha256(staged)
                // If a sha256 sidecar is shipped, verify the staged jar matches it.
                val expectedSha = GuardAgentProvisioner::class.java
                    .getResourceAsStream(RESOURCE_SHA)?.bufferedReader()?.use { it.readText().trim().lowercase() }
                // The sidecar is enforced only when it holds exactly 64 characters after trimming;
                // a missing, empty or differently sized sidecar lets the staged jar through
                // unchecked.
                if (expectedSha != null && expectedSha.length == 64 && actual != expectedSha) {
                    // The mismatched copy is removed so a later launch never finds a bad jar left
                    // in `.runtime/`.
                    Files.deleteIfExists(staged)
                    System.err.println("[guard] agent integrity check failed — not injecting")
                    return null
                }
                Agent(staged, actual)
            } catch (e: Exception) {
                System.err.println("[guard] failed to stage agent: ${e.message}")
                null
            }
        }

        if (System.getProperty("altera.guard.dev") == "true") {
            // Relative path, so it resolves against the working directory rather than
            // `launcherDir`.
            val dev = Path.of("guard-agent/build/libs/altera-guard-agent.jar")
            if (Files.exists(dev)) {
                return Agent(dev.toAbsolutePath(), IntegrityVerifier.sha256(dev))
            }
        }

        return null
    }
}
