package ru.torrazo.launcher.instance

import java.net.InetAddress
import java.net.ServerSocket
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID
import java.util.regex.Pattern
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.anticheat.AnticheatMessageHandler
import ru.torrazo.launcher.anticheat.GuardAgentProvisioner
import ru.torrazo.launcher.anticheat.LocalIpcServer
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.system.JavaProvisioner

/**
 * Main launcher: builds classpath, JVM args, and starts the game process.
 */
object InstanceLauncher {

    /**
     * @param enableAnticheat controls whether the local-IPC anticheat is bootstrapped and
     *   attached to this launch (on by default). When the guard agent is unavailable the game
     *   launches without protection.
     */
    suspend fun launch(
        inst: Instance,
        gameDir: Path,
        nick: String,
        uuid: String? = null,
        enableAnticheat: Boolean = true,
        joinTicket: String? = null,
        worldName: String? = null,
        log: (String) -> Unit,
        onProgress: ((Float) -> Unit)? = null
    ): Process = withContext(Dispatchers.IO) {
        launchMinecraft(nick, log, inst, onProgress, gameDir, enableAnticheat, joinTicket, uuid.orEmpty(), worldName)
    }

    // ─── Build classpath by scanning all JARs ────────────────────────────────────

    internal suspend fun buildClasspath(
        instance: Instance,
        mcDir: Path,
        log: (String) -> Unit
    ): List<Path> {
        val resolver = LoaderResolverFactory.get(instance.loaderType)
        val libs = resolver.resolveLibraries(instance, mcDir, log)

        val cp = mutableListOf<Path>()
        cp.addAll(libs)

        // Client JAR
        val clientJar = mcDir.resolve("versions/${instance.mcVersion}/${instance.mcVersion}.jar")
        if (clientJar.exists()) {
            cp.add(clientJar)
        } else {
            // A missing client JAR aborts the launch. Libraries are resolved before this check
            // runs.
            throw Exception("Minecraft client JAR not found. Download it first.")
        }

        return cp
    }

    // ─── Read main class from version profile ────────────────────────────────────

    /**
     * Reads "mainClass" from the loader version profile JSON.
     */
    internal fun readMainClassFromProfile(
        resolver: LoaderResolver,
        instance: Instance,
        mcDir: Path
    ): String? {
        val profileDir = resolver.getProfileDir(mcDir, instance.mcVersion) ?: return null
        // The profile file is named after its own directory, for example versions/X/X.json.
        val profileJson = profileDir.resolve("${profileDir.fileName}.json")
        if (!profileJson.exists()) return null

        return try {
            val text = Files.readString(profileJson)
            // This takes the first "mainClass" match in the text. On any read failure the caller
            // falls back to resolver.getMainClass.
            val matcher = Pattern.compile("\"mainClass\"\\s*:\\s*\"([^\"]+)\"").matcher(text)
            if (matcher.find()) matcher.group(1) else null
        } catch (e: Exception) {
            null
        }
    }

    // ─── Read arguments from version profile ─────────────────────────────────────

    internal data class ProfileArguments(
        val jvmArgs: List<String> = emptyList(),
        val gameArgs: List<String> = emptyList()
    )

    /**
     * Reads "arguments" (JVM + game args) from the version profile JSON.
     * Correctly handles nested JSON objects in jvm args.
     */
    internal fun readProfileArguments(
        resolver: LoaderResolver,
        instance: Instance,
        mcDir: Path
    ): ProfileArguments {
        val profileDir = resolver.getProfileDir(mcDir, instance.mcVersion) ?: return ProfileArguments()
        val profileJson = profileDir.resolve("${profileDir.fileName}.json")
        if (!profileJson.exists()) return ProfileArguments()

        return try {
            val jsonText = Files.readString(profileJson)

            // Find "arguments" object by counting braces
            val argsKeyIdx = jsonText.indexOf("\"arguments\"")
            if (argsKeyIdx == -1) return ProfileArguments()

            val argsStart = jsonText.indexOf('{', argsKeyIdx)
            if (argsStart == -1) return ProfileArguments()

            // Count braces to find matching close
            var depth = 0
            var argsEnd = -1
            // Braces inside JSON string values are counted as well, so a "{" or "}" in an argument
            // string shifts the end of the block.
            for (i in argsStart until jsonText.length) {
                if (jsonText[i] == '{') depth++
                else if (jsonText[i] == '}') {
                    depth--
                    if (depth == 0) {
                        argsEnd = i + 1
                        break
                    }
                }
            }
            if (argsEnd == -1) return ProfileArguments()

            val argsBlock = jsonText.substring(argsStart, argsEnd)

            // Extract jvm and game arrays from the arguments block
            val jvmArgs = extractStringArray(argsBlock, "jvm", mcDir)
            val gameArgs = extractStringArray(argsBlock, "game", mcDir)

            ProfileArguments(jvmArgs, gameArgs)
        } catch (e: Exception) {
            ProfileArguments()
        }
    }

    /**
     * Extracts string array values from a specific key in a JSON block.
     * Plain string values are taken; objects with rules are skipped.
     */
    private fun extractStringArray(json: String, arrayName: String, mcDir: Path): List<String> {
        val keyIdx = json.indexOf("\"$arrayName\"")
        if (keyIdx == -1) return emptyList()

        val arrStart = json.indexOf('[', keyIdx)
        if (arrStart == -1) return emptyList()

        // Find matching close bracket by counting depth
        var depth = 0
        var arrEnd = -1
        for (i in arrStart until json.length) {
            if (json[i] == '[') depth++
            else if (json[i] == ']') {
                depth--
                if (depth == 0) {
                    arrEnd = i + 1
                    break
                }
            }
        }
        if (arrEnd == -1) return emptyList()

        val content = json.substring(arrStart, arrEnd)
        val result = mutableListOf<String>()

        val strPattern = Pattern.compile("\"([^\"]+)\"")
        val matcher = strPattern.matcher(content)

        // Array with rule objects: walk it and take only strings at array level
        if (content.contains("{")) {
            // The walk starts at index 1 and stops before the last index, so the outer brackets
            // are never read as values. Commas, whitespace and nested arrays between elements fall
            // through to the else branch.
            var i = 1 // skip opening [
            while (i < content.length - 1) {
                when (content[i]) {
                    '"' -> {
                        // Simple string at array level (not inside an object)
                        val end = content.indexOf('"', i + 1)
                        // An unterminated string ends the walk early and returns only the values
                        // collected so far.
                        if (end == -1) return result
                        val value = content.substring(i + 1, end)
                        result.add(resolveTemplate(value, mcDir))
                        i = end + 1
                    }
                    '{' -> {
                        // Skip the whole rule object
                        var objDepth = 0
                        // If the object never closes, i is left unchanged and the while loop
                        // repeats at the same index without advancing.
                        for (j in i until content.length) {
                            if (content[j] == '{') objDepth++
                            else if (content[j] == '}') {
                                objDepth--
                                if (objDepth == 0) {
                                    i = j + 1
                                    break
                                }
                            }
                        }
                    }
                    else -> i++
                }
            }
            return result
        }

        // The array uses simple strings without rule objects
        while (matcher.find()) {
            val value = matcher.group(1)
            // Skip the key name itself
            if (value != arrayName) {
                result.add(resolveTemplate(value, mcDir))
            }
        }

        return result
    }

    private fun resolveTemplate(value: String, mcDir: Path): String = value
        .replace("\${library_directory}", mcDir.resolve("libraries").toString())
        .replace("\${classpath_separator}", System.getProperty("path.separator"))
        .replace("\${version_name}", "forge")

    // ─── UUID resolution ─────────────────────────────────────────────────────────

    internal fun resolveUuid(nickname: String, serverUuid: String?): String =
        if (serverUuid.isNullOrBlank()) offlineUUID(nickname) else serverUuid.replace("-", "")

    fun offlineUUID(nickname: String): String {
        // This is the conventional offline-mode scheme: a type 3 MD5 name UUID of
        // "OfflinePlayer:<nickname>" with the dashes removed. The same nickname always yields the
        // same id.
        val bytes = "OfflinePlayer:$nickname".toByteArray(StandardCharsets.UTF_8)
        return UUID.nameUUIDFromBytes(bytes).toString().replace("-", "")
    }

    // ─── Java detection ──────────────────────────────────────────────────────────

    internal suspend fun findJava(
        instance: Instance,
        log: (String) -> Unit,
        onProgress: ((Float) -> Unit)? = null
    ): String {
        // 1) Instance-specific override
        if (instance.javaPath.isNotBlank() && Path.of(instance.javaPath).exists()) {
            log("  [Java] Override инстанса: ${instance.javaPath}")
            return instance.javaPath
        }
        if (instance.javaPath.isNotBlank()) {
            log("  [Java] Путь инстанса не найден: ${instance.javaPath}, ищу дальше...")
        }

        // 2) Global settings override
        val globalJavaPath = runCatching { ConfigStore.load().javaPath }.getOrNull()
        if (!globalJavaPath.isNullOrBlank() && Path.of(globalJavaPath).exists()) {
            log("  [Java] Override из настроек: $globalJavaPath")
            return globalJavaPath
        }
        if (!globalJavaPath.isNullOrBlank()) {
            log("  [Java] Java из настроек не найдена: $globalJavaPath, авто-детект...")
        }

        // 3) Auto-detect + download Java
        val launcherDir = Path.of(System.getProperty("user.home"), ".altera-launcher")
        return JavaProvisioner.ensureJava21(launcherDir, log, onProgress)
    }

    // ─── Anticheat ───────────────────────────────────────────────────────────────

    /**
     * A bootstrapped anticheat session: the live IPC server plus the `-javaagent` JVM argument
     * pointing at the GuardAgent JAR.
     */
    internal data class AnticheatSession(
        val server: LocalIpcServer,
        val agentArg: String,
    )

    /**
     * Boots the anticheat for one launch and returns the session, or `null` when disabled or when
     * the guard agent is unavailable (the game then launches unprotected).
     *
     *  - the per-session token is written to `.runtime/.tok` (mode `0600` on POSIX) and passed
     *    to the agent only as `tokenFile=`;
     *  - the IPC server is built on an [AnticheatMessageHandler] that records violations to
     *    `violations.json`;
     *  - the IPC port is the first free one of a small loopback range.
     */
    internal fun setupAnticheat(
        launcherDir: Path,
        nickname: String,
        enabled: Boolean,
        log: (String) -> Unit,
        reportGeneration: Long,
    ): AnticheatSession? {
        if (!enabled) return null
        val agent = GuardAgentProvisioner.resolve(launcherDir) ?: run {
            log("  [Античит] агент недоступен — запуск без защиты")
            return null
        }
        /**
         * The token is 32 hex characters with a fresh value per launch. It is written to a file
         * and never placed on the command line, so it does not show up in the process argument
         * list.
         */
        val token = UUID.randomUUID().toString().replace("-", "")
        val port = findFreeIpcPort()
        val tokenFile = launcherDir.resolve(".runtime").resolve(".tok")
        Files.createDirectories(tokenFile.parent)
        Files.writeString(tokenFile, token)
        // Not supported on non-POSIX file systems
        runCatching {
            Files.setPosixFilePermissions(tokenFile, PosixFilePermissions.fromString("rw-------"))
        }
        val handler = AnticheatMessageHandler(
            log,
            violationReportPath = launcherDir.resolve("violations.json"),
            username = nickname,
            reportGeneration = reportGeneration,
        )
        val server = LocalIpcServer(handler, port, token)
        server.start()
        log("  [Античит] страж активен (порт $port)")
        /**
         * The agent argument carries only the port and the token file path. The returned server
         * stays running, and stopping it is left to the session holder.
         */
        return AnticheatSession(server, "-javaagent:${agent.path}=port=$port,tokenFile=$tokenFile")
    }

    /**
     * Probes a small loopback port range for a free IPC port; falls back to the first one.
     */
    private fun findFreeIpcPort(): Int {
        var p = LocalIpcServer.DEFAULT_PORT
        while (p < 47537) {
            try {
                // The probe binds and closes at once, so another process can take the port before
                // LocalIpcServer binds it. The range is 47521 to 47536, which is 16 ports.
                ServerSocket(p, 1, InetAddress.getLoopbackAddress()).close()
                return p
            } catch (e: Exception) {
                p++
            }
        }
        // When all 16 ports are busy this returns 47521 even though it is taken, so the server
        // start is expected to deal with that.
        return LocalIpcServer.DEFAULT_PORT
    }

}
