package ru.torrazo.launcher.update

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.UpdateInfo
import ru.torrazo.launcher.system.InstallId

/**
 * Checks the Altera update API for newer launcher versions, downloads them and applies them.
 *
 * Verification is layered (see [verifyArtifactSignature]):
 *  - a **manifest signature** over the release version, minVersion and the
 *    per-platform SHA-256 digests;
 *  - as a fallback, the per-platform signature over the downloaded bytes.
 * The downloaded bytes are also checked against the expected SHA-256, versions are
 * compared numerically, and a persisted version floor guards against downgrades.
 */
class UpdateChecker(
    private val currentVersion: String,
    private val launcherDir: Path
) {

    suspend fun check(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val update = AlteraApi.checkUpdate() ?: return@withContext null
            // A signed manifest must verify; otherwise the manifest is ignored.
            if (!verifyManifestSignature(update)) {
                System.err.println("Update manifest signature invalid — ignoring manifest")
                return@withContext null
            }
            // The advertised version must beat the persisted floor, which is at
            // least the running version, so an older manifest can't downgrade.
            val floor = bumpVersionFloor(currentVersion)
            // The comparison is strict, so a manifest advertising exactly the floor version yields
            // no update.
            if (!isNewer(update.version, floor)) return@withContext null
            // Refuse manifests without a usable per-artifact sha256.
            val artifact = resolveArtifact(update)
            // A missing platform artifact and a blank digest are both treated as no update.
            if (artifact == null || artifact.sha256.isNullOrBlank()) return@withContext null
            // A mandatory update is always offered; otherwise only inside the rollout cohort.
            if (isMandatory(update) || inRollout(update.rollout)) update else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * If the manifest carries a signature, verify it against the public key. With no
     * key or no signature this returns true — the per-artifact
     * [verifyArtifactSignature] check is the gate.
     */
    internal fun verifyManifestSignature(info: UpdateInfo): Boolean {
        val pub = UpdateSigning.publicKeyB64() ?: return true // no key → sha check only
        val sig = info.manifestSig?.takeIf { it.isNotBlank() } ?: return true
        return UpdateSigning.verify(manifestCanonical(info).toByteArray(), sig, pub)
    }

    /**
     * Canonical text the manifest signature covers: the release identity plus
     * each platform's SHA-256 in fixed os order (windows, macos, linux). Empty
     * digests for absent platforms keep the layout stable.
     */
    internal fun manifestCanonical(info: UpdateInfo): String = listOf(
        info.version,
        info.minVersion.orEmpty(), // mandatory floor
        manifestOsSha(info, "windows"),
        manifestOsSha(info, "macos"),
        manifestOsSha(info, "linux"),
    ).joinToString("\n")

    /**
     * True when this build is below the release's mandatory floor (minVersion) —
     * the user must update before continuing.
     */
    fun isMandatory(info: UpdateInfo): Boolean {
        val min = info.minVersion?.takeIf { it.isNotBlank() } ?: return false
        // The update is mandatory only when the running version is strictly below minVersion;
        // equal does not count.
        return isNewer(min, currentVersion)
    }

    /**
     * True if this install falls inside the release's staged-rollout cohort:
     *   - pct null or >=100 → everyone.
     *   - pct<=0            → nobody.
     *   - else              → bucket < pct, where bucket = sha256(installId)[0..2) % 100.
     * The bucket is deterministic per install, so the same installs are selected every time.
     */
    internal fun inRollout(pct: Int?, installId: String = InstallId.value): Boolean {
        val r = pct ?: 100
        if (r >= 100) return true
        if (r <= 0) return false
        // The bucket depends on the exact UTF-8 bytes of the id, so any change to its format
        // reshuffles the cohorts.
        val h = MessageDigest.getInstance("SHA-256").digest(installId.toByteArray())
        // The first two digest bytes form a big-endian number from 0 to 65535, reduced to 0..99.
        // For example, 0x12 and 0x34 give 0x1234 = 4660, so the bucket is 60; that install is
        // inside a 61% rollout but outside a 60% one.
        val bucket = ((h[0].toInt() and 0xFF) shl 8 or (h[1].toInt() and 0xFF)) % 100
        return bucket < r
    }

    /**
     * Lowercasing makes the signed text independent of how the server cased the hex digest.
     */
    private fun manifestOsSha(info: UpdateInfo, os: String): String =
        info.platforms?.get(os)?.sha256?.lowercase().orEmpty()

    /**
     * Version floor persisted in launcher-dir/.version-floor. The floor is the
     * higher of the stored value and [running]; it is written back and returned,
     * so an advertised update must beat both.
     */
    private fun bumpVersionFloor(running: String): String {
        val floorFile = launcherDir.resolve(".version-floor")
        val stored = try {
            if (Files.exists(floorFile)) Files.readString(floorFile).trim() else null
        } catch (_: Exception) { null }
        // Monotonic: the floor only ever rises.
        val floor = if (stored != null && isNewer(stored, running)) stored else running
        try {
            Files.createDirectories(launcherDir)
            Files.writeString(floorFile, floor)
        } catch (_: Exception) { /* best-effort */ }
        return floor
    }

    /**
     * Download the update and return the local installer path.
     * Verifies SHA-256, size and signature after download.
     */
    suspend fun download(info: UpdateInfo, onProgress: ((Float) -> Unit)? = null): Path? =
        withContext(Dispatchers.IO) {
            try {
                val artifact = resolveArtifact(info) ?: return@withContext null
                val expectedSha = artifact.sha256
                if (expectedSha.isNullOrBlank()) return@withContext null

                val ext = sanitizedExt(artifact.url)
                // Sanitize the version before using it in a filename: version is a
                // server-controlled string and a traversal like "../x" would let the
                // download escape launcherDir. Keep only safe chars.
                val safeVer = info.version.replace(Regex("[^A-Za-z0-9._-]"), "_")
                val tmp = launcherDir.resolve("update-$safeVer.tmp")
                val dest = launcherDir.resolve("altera-launcher-$safeVer.$ext")

                // Retry the download only. SHA-256 and signature checks are NOT
                // retried (a mismatch is tamper, not transience).
                var lastErr: Throwable? = null
                var downloaded = false
                for (attempt in 1..4) {
                    try {
                        HttpEngine.downloadFile(artifact.url, tmp) { read, total ->
                            if (total > 0) onProgress?.invoke(read.toFloat() / total)
                        }
                        downloaded = true
                        break
                    } catch (e: Throwable) {
                        lastErr = e
                        try { Files.deleteIfExists(tmp) } catch (_: Throwable) { /* best-effort */ }
                        // Backoff is 1.5 s, 3 s and 4.5 s after attempts 1 to 3; after the fourth
                        // failure there is no wait.
                        if (attempt < 4) delay(1500L * attempt)
                    }
                }
                if (!downloaded) {
                    System.err.println("Update download failed after retries: ${lastErr?.message}")
                    return@withContext null
                }

                val actualSha = sha256(tmp)
                if (!actualSha.equals(expectedSha, ignoreCase = true)) {
                    Files.deleteIfExists(tmp)
                    return@withContext null
                }
                // Size sanity: guards against an empty/HTML error page or a
                // truncated download being installed.
                if (Files.size(tmp) < 1_000_000) {
                    Files.deleteIfExists(tmp); return@withContext null
                }
                // Signature gate (see verifyArtifactSignature).
                if (!verifyArtifactSignature(info, artifact, tmp)) {
                    Files.deleteIfExists(tmp)
                    System.err.println("Update signature verification failed — refusing update")
                    return@withContext null
                }
                // Publish the payload under its final name only after all checks succeeded.
                Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING)
                dest
            } catch (e: Exception) {
                System.err.println("Update download failed: ${e.message}")
                null
            }
        }

    /**
     * Decides whether a downloaded update may be installed.
     *
     *  1. Without a public key the check passes (SHA-256 only).
     *  2. If the manifest carries a signature it must verify, otherwise the update
     *     is refused; an artifact whose SHA-256 is among the signed digests is accepted.
     *  3. Otherwise the per-platform signature over the downloaded bytes must verify.
     *  4. Updates with neither are refused.
     */
    internal fun verifyArtifactSignature(
        info: UpdateInfo, artifact: ResolvedArtifact, file: Path,
        publicKey: String? = UpdateSigning.publicKeyB64(),
    ): Boolean {
        val pub = publicKey ?: return true // no key → sha-only
        // Signed manifest: preferred.
        info.manifestSig?.takeIf { it.isNotBlank() }?.let { sig ->
            if (!UpdateSigning.verify(manifestCanonical(info).toByteArray(), sig, pub)) return false
            val signedShas = listOf("windows", "macos", "linux")
                .mapNotNull { os -> info.platforms?.get(os)?.sha256?.takeIf { it.isNotBlank() } }
            // Any platform's signed digest is accepted, not only this OS's entry. If the manifest
            // verifies but the artifact's digest is not listed, the check falls through to the
            // per-file signature.
            if (artifact.sha256 != null && signedShas.any { it.equals(artifact.sha256, ignoreCase = true) }) return true
        }
        // Legacy fallback: signature over the downloaded bytes only. An
        // OutOfMemoryError while verifying counts as a failed verification.
        val sig = artifact.signature?.takeIf { it.isNotBlank() } ?: return false
        return try {
            UpdateSigning.verifyFile(file, sig, pub)
        } catch (_: OutOfMemoryError) {
            System.err.println("Not enough memory to verify legacy update signature")
            false
        }
    }

    /**
     * Platform source metadata selected for installation.
     */
    internal data class ResolvedArtifact(
        val url: String,
        val sha256: String?,
        val signature: String?,
    )

    /**
     * Apply the update for the current OS and (by default) restart into the
     * new version. Spawns a detached helper that waits for this process to
     * exit, runs the installer / replaces the installation, then — when
     * [relaunch] is true — starts the updated app.
     * Returns true once the helper was launched (caller should then exit).
     */
    fun apply(updateFile: Path, relaunch: Boolean = true): Boolean {
        return try {
            val file = updateFile.toAbsolutePath().toString()
            val ext = file.substringAfterLast('.', "").lowercase()
            val os = System.getProperty("os.name", "").lowercase()
            // The helper polls this pid and only touches the installation once the launcher has
            // exited.
            val pid = ProcessHandle.current().pid()
            // An empty command means the helper has no app path to reinstall into or relaunch.
            val self = ProcessHandle.current().info().command().orElse("")

            // Build the OS-specific helper script + the process that runs it.
            val isWin = os.contains("win")
            // The mac branch is tested before isWin because "darwin" also contains "win"; with the
            // order swapped, a "darwin" os.name would get the PowerShell script.
            val script = when {
                os.contains("mac") || os.contains("darwin") -> {
                    macScript(file, pid, macAppPath(self), relaunch)
                }
                isWin -> winPowerShell(file, ext, pid, self, relaunch)
                else -> linuxScript(file, ext, pid, self, relaunch)
            }
            // Script → temp file as .ps1 on Windows, .sh elsewhere.
            val scriptFile = Files.createTempFile(
                "altera-update", if (isWin) ".ps1" else ".sh",
            )
            if (isWin) {
                // PowerShell 5.1 reads a BOM-less script as the system ANSI
                // codepage, breaking on non-ASCII paths; EF BB BF forces UTF-8.
                val utf8Bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
                Files.write(scriptFile, utf8Bom + script.toByteArray(Charsets.UTF_8))
            } else {
                Files.writeString(scriptFile, script)
                scriptFile.toFile().setExecutable(true)
            }

            val cmd = if (isWin) {
                listOf(
                    "powershell", "-NoProfile", "-ExecutionPolicy", "Bypass",
                    "-WindowStyle", "Minimized", "-File", scriptFile.toString(),
                )
            } else {
                listOf("/bin/sh", scriptFile.toString())
            }

            // Output and error are discarded rather than piped, so the helper never blocks on an
            // unread pipe. It is not waited on and keeps running after this process exits.
            ProcessBuilder(cmd)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            true
        } catch (e: Exception) {
            System.err.println("Failed to apply update: ${e.message}")
            false
        }
    }

    /**
     * The .app bundle to replace. When the running command is inside a bundle
     * that is not on a /Volumes/ mount, that bundle is used; otherwise the
     * default bundle in /Applications.
     */
    private fun macAppPath(self: String): String {
        // substringBefore takes the first ".app". For example, "/Applications/Altera
        // Launcher.app/Contents/MacOS/x" yields "/Applications/Altera Launcher.app".
        val derived = if (self.contains(".app/")) self.substringBefore(".app") + ".app" else ""
        return if (derived.isBlank() || derived.startsWith("/Volumes/")) {
            "/Applications/Altera Launcher.app"
        } else derived
    }

    /**
     * The helper waits for the pid, mounts the DMG and copies the first .app into "<app>.new". It
     * then moves the current bundle to ".old", swaps the new one in, and restores ".old" if that
     * move fails. Quarantine is cleared so the copied app opens, and the script deletes itself.
     */
    private fun macScript(dmg: String, pid: Long, appPath: String, relaunch: Boolean) = """#!/bin/sh
PID=$pid
while kill -0 ${'$'}PID 2>/dev/null; do sleep 0.3; done
sleep 1
MNT=${'$'}(hdiutil attach -nobrowse -noautoopen "$dmg" | grep '/Volumes/' | tail -1 | sed -E 's#^.*(/Volumes/.*)${'$'}#\1#')
SRC=${'$'}(find "${'$'}MNT" -maxdepth 1 -name '*.app' | head -1)
NEW="$appPath.new"; OLD="$appPath.old"
if [ -n "${'$'}SRC" ]; then
  rm -rf "${'$'}NEW" "${'$'}OLD"
  if ditto "${'$'}SRC" "${'$'}NEW"; then
    mv "$appPath" "${'$'}OLD" 2>/dev/null
    if mv "${'$'}NEW" "$appPath"; then rm -rf "${'$'}OLD"; else mv "${'$'}OLD" "$appPath" 2>/dev/null; fi
  else rm -rf "${'$'}NEW"; fi
fi
hdiutil detach "${'$'}MNT" >/dev/null 2>&1
xattr -dr com.apple.quarantine "$appPath" >/dev/null 2>&1
${if (relaunch) "open \"$appPath\"\n" else ""}rm -f "${'$'}0"
"""

    private fun winPowerShell(file: String, ext: String, pid: Long, self: String, relaunch: Boolean = true): String {
        // PowerShell single-quoted-string embedding: any ' must be doubled (''),
        // everything else including $ and & is literal.
        fun ps(s: String) = "'" + s.replace("'", "''") + "'"
        return buildString {
            // With errors silenced, a failing step does not stop the script, so the exit-code
            // check and relaunch still run.
            append("\$ErrorActionPreference = 'SilentlyContinue'\n")
            append("\$self = ${ps(self)}\n")
            // When self is empty, appDir is empty: no /DIR is passed, no failure marker is written
            // and the path fallback is skipped.
            append("\$appDir = if (\$self) { Split-Path -Parent \$self } else { '' }\n")
            append("while (Get-Process -Id $pid -ErrorAction SilentlyContinue) { Start-Sleep -Milliseconds 500 }\n")
            append("Start-Sleep -Seconds 1\n")
            when (ext) {
                "exe" -> {
                    // Silent Inno Setup install into the running app's own directory
                    // when it is known; otherwise Inno's default directory is used.
                    append("\$log = Join-Path \$env:TEMP 'altera-update.log'\n")
                    // Backtick-escaped quotes inside the double-quoted string yield /LOG="path",
                    // so a log path with spaces stays one argument.
                    append("\$innoArgs = @('/VERYSILENT','/NORESTART','/SUPPRESSMSGBOXES',\"/LOG=`\"\$log`\"\")\n")
                    append("if (\$appDir) { \$innoArgs += \"/DIR=`\"\$appDir`\"\" }\n")
                    append("\$p = Start-Process -FilePath ${ps(file)} -ArgumentList \$innoArgs -Wait -PassThru\n")
                    // -1 when the installer process could not be started
                    append("\$code = if (\$p) { \$p.ExitCode } else { -1 }\n")
                }
                "msi" -> {
                    // The file is wrapped in double quotes inside the single-quoted literal, so
                    // msiexec receives the path quoted even when it contains spaces.
                    append("\$p = Start-Process -FilePath 'msiexec' -ArgumentList '/i',${ps("\"" + file + "\"")},'/qb','/norestart' -Wait -PassThru\n")
                    append("\$code = if (\$p) { \$p.ExitCode } else { -1 }\n")
                }
                else -> {
                    append("\$p = Start-Process -FilePath ${ps(file)} -Wait -PassThru\n")
                    append("\$code = if (\$p) { \$p.ExitCode } else { -1 }\n")
                }
            }
            // If the launcher is no longer at its old path, fall back to the default
            // per-user location. On a non-zero exit code, write a marker file into
            // the app directory so the failed update can be detected.
            append("if (\$appDir -and -not (Test-Path \$self)) { \$self = Join-Path \$env:LOCALAPPDATA 'Altera Launcher\\Altera Launcher.exe'; \$appDir = Split-Path -Parent \$self }\n")
            append("if (\$code -ne 0 -and \$appDir) { Set-Content -Path (Join-Path \$appDir '.update-failed') -Value \"exit=\$code\" }\n")
            if (relaunch) {
                append("if (Test-Path \$self) { Start-Process -FilePath \$self }\n")
            }
            // The PowerShell script does not delete itself.
        }
    }

    internal fun linuxScript(
        file: String, ext: String, pid: Long, self: String, relaunch: Boolean = true,
        appImage: String = System.getenv("APPIMAGE").orEmpty(),
    ): String {
        // An AppImage runs from its read-only mount, so the file to replace and restart is the
        // image itself, which the AppImage runtime names in APPIMAGE. Without it (the launcher runs
        // from a jar) nothing is replaced or restarted.
        val target = if (ext == "appimage") appImage else self
        val install = when (ext) {
            "deb" -> "if command -v pkexec >/dev/null 2>&1; then pkexec dpkg -i \"$file\"; else xdg-open \"$file\"; fi\n"
            // AppImage: replace the started image in place.
            "appimage" -> "chmod +x \"$file\"\n" +
                    (if (target.isNotBlank()) "cp \"$file\" \"$target\" && chmod +x \"$target\"\n" else "")
            else -> "xdg-open \"$file\"\n" // anything else is opened with the desktop handler
        }
        val relaunchLine = if (relaunch && target.isNotBlank())
            "[ -x \"$target\" ] && \"$target\" >/dev/null 2>&1 &\n" else ""
        return "#!/bin/sh\nPID=$pid\nwhile kill -0 ${'$'}PID 2>/dev/null; do sleep 0.3; done\nsleep 1\n$install$relaunchLine" +
                "rm -f \"${'$'}0\"\n" // self-delete
    }

    /** Semantic version comparison: returns true if [remote] > [local]. */
    fun isNewer(remote: String, local: String): Boolean {
        val (rv, rp) = parseSemver(remote)
        val (lv, lp) = parseSemver(local)
        val n = maxOf(rv.size, lv.size)
        for (i in 0 until n) {
            // Missing trailing parts count as 0, so "1.2" equals "1.2.0".
            val r = rv.getOrElse(i) { 0 }
            val l = lv.getOrElse(i) { 0 }
            if (r > l) return true
            if (r < l) return false
        }
        // Core versions equal — a release beats the same version's pre-release
        // (1.1.0 > 1.1.0-beta); two pre-release tags are compared as strings.
        return when {
            rp == null && lp == null -> false
            rp == null -> true
            lp == null -> false
            else -> rp > lp
        }
    }

    /**
     * Parse "1.2.3", "v1.2.3" and pre-release tags like "1.2.3-beta.1" into a
     * numeric core plus the raw pre-release string (null when absent).
     */
    private fun parseSemver(version: String): Pair<List<Int>, String?> {
        // Only a lowercase "v" prefix is removed, after surrounding whitespace is trimmed.
        val v = version.trim().removePrefix("v")
        val dash = v.indexOf('-')
        // The split happens at the first dash, so "1.2.3-beta-2" has the pre-release "beta-2".
        val core = if (dash >= 0) v.substring(0, dash) else v
        val pre = if (dash >= 0) v.substring(dash + 1).takeIf { it.isNotBlank() } else null
        // Non-numeric segments are dropped rather than failing, so "1.x.3" parses as [1, 3].
        val nums = core.split(".").mapNotNull { it.toIntOrNull() }
        return nums to pre
    }

    /** Select the platform artifact, with legacy fallback fields. */
    internal fun resolveArtifact(info: UpdateInfo): ResolvedArtifact? {
        val platform = info.platforms?.get(osKey())
        // A platform entry wins even when its sha256 is blank; the top-level fields are not
        // consulted then, so the caller rejects the update.
        if (platform != null) {
            return ResolvedArtifact(
                url = platform.url,
                sha256 = platform.sha256,
                signature = platform.signature,
            )
        }
        // Legacy server compatibility only: use top-level fields as fallback.
        if (info.url.isNotBlank()) {
            return ResolvedArtifact(
                url = info.url,
                sha256 = info.sha256,
                signature = info.signature,
            )
        }
        return null
    }

    private fun osKey(): String {
        val os = System.getProperty("os.name", "").lowercase()
        return when {
            os.contains("win") -> "windows"
            os.contains("mac") || os.contains("darwin") -> "macos"
            else -> "linux"
        }
    }

    private fun sanitizedExt(url: String): String {
        // Without a dot the extension is "bin". A URL with a query such as "a.exe?t=1" gives
        // "exe?t=1", which is not in the allowed set and also becomes "bin".
        val ext = url.substringAfterLast('.', "bin").lowercase()
        return if (ext in setOf("msi", "exe", "dmg", "deb", "jar", "appimage")) ext else "bin"
    }

    private fun sha256(file: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(file).use { input ->
            val buf = ByteArray(8192)
            var len: Int
            while (input.read(buf).also { len = it } != -1) {
                digest.update(buf, 0, len)
            }
        }
        // This yields 64 lowercase hex chars; callers compare it case-insensitively.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
