/*
 * Scans a managed Minecraft instance for mods and resource packs that match x-ray cheat
 * signatures, and moves each match into a quarantine folder inside the instance root.
 * sanitizeManagedInstance runs on the IO dispatcher and validates the root directory. It then
 * checks mods before resource packs, and both passes share one BoundedJarScanner and one
 * quarantine directory. Any problem, such as a symlink, too many entries, an unverifiable archive
 * or a failed move, becomes a ScanFailure. checkingFile attaches the file involved, and the outer
 * catch attaches the area being scanned before logging and rethrowing.
 */
package ru.torrazo.launcher.anticheat

import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.torrazo.launcher.model.Instance

/**
 * Минимальная проверка управляемой сборки на обнаруживаемые модификации
 * чит-клиентов.
 *
 * Работает через ограниченное чтение jar/zip и проверку `pack.mcmeta`,
 * подозрительные файлы перемещаются в карантин средствами `java.nio.file`.
 *
 * Применяется только к серверным сборкам.
 *
 * Возвращает [SanitizeResult] с числом модов и ресурс-паков, перемещённых
 * в карантин.
 */
object InstanceSanitizer {

    /**
     * Counts of items moved to quarantine in one run.
     */
    data class SanitizeResult(
        val modsQuarantined : Int,
        val resourcePacksBlocked: Int,
    ) {
        /**
         * True only when both counts are zero.
         */
        val isClean: Boolean get() = modsQuarantined == 0 && resourcePacksBlocked == 0
    }

    /**
     * The folder is created on first use inside mcDir. It sits beside mods and resourcepacks, so
     * its contents are never walked.
     */
    private const val QUARANTINE_DIR = ".altera-quarantine"
    /**
     * Applies to every entry in a directory, including skipped ones. The 4097th entry aborts with
     * ITEM_LIMIT, or with READ if ScanFailure has no reason of that name.
     */
    private const val MAX_DIRECTORY_ITEMS = 4096

    /**
     * Matched as case-insensitive substrings. For example, "XRay_Ultimate.zip" matches "xray".
     */
    private val XRAY_KEYWORDS = listOf(
        "xray", "x-ray", "x_ray", "see-through", "seethrough",
        "fullbright", "full-bright", "full_bright", "cave-finder", "cavefinder",
        "ore-finder", "orefinder", "透视", "wall-hack", "wallhack",
        "чит", "читы", "хрей",
    )

    suspend fun sanitizeManagedInstance(
        instance: Instance,
        mcDir: Path,
        log: (String) -> Unit,
    ): SanitizeResult = withContext(Dispatchers.IO) {
        // This check sits outside the try, so its IllegalArgumentException escapes without being
        // wrapped.
        require(instance.serverManaged) { "Проверка доступна только для управляемой сборки" }
        // Updated before each directory pass, so a failure is tagged with the last area entered.
        var area = ScanFailure.Area.INSTANCE
        try {
            requireDirectory(mcDir)
            log("─── Античит: проверка инстанса ───")
            val scanner = BoundedJarScanner()
            val quarantineDir = mcDir.resolve(QUARANTINE_DIR)
            val modsDir = mcDir.resolve("mods")
            val packsDir = mcDir.resolve("resourcepacks")

            // A missing mods directory counts as zero. NOFOLLOW_LINKS makes a symlinked mods
            // directory count as present, and requireDirectory then rejects it.
            val modsRemoved = if (Files.exists(modsDir, LinkOption.NOFOLLOW_LINKS)) {
                area = ScanFailure.Area.MODS
                log("  Проверка модов")
                verifyMods(modsDir, quarantineDir, scanner)
            } else 0
            val packsBlocked = if (Files.exists(packsDir, LinkOption.NOFOLLOW_LINKS)) {
                area = ScanFailure.Area.RESOURCE_PACKS
                log("  Проверка ресурс-паков")
                scanResourcePacks(packsDir, quarantineDir, scanner)
            } else 0

            if (modsRemoved == 0 && packsBlocked == 0) {
                log("  ✓ Проверка известных сигнатур завершена")
            } else {
                log("  ⚠ Карантин: $modsRemoved модов, $packsBlocked ресурс-паков")
            }
            SanitizeResult(modsRemoved, packsBlocked)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val reason = when {
                e is ScanFailure -> e.reason
                e is SecurityException || e is AccessDeniedException ->
                    ScanFailure.Reason.ACCESS
                else -> ScanFailure.Reason.READ
            }
            // The failure is rebuilt with the recorded area, replacing the INSTANCE area that
            // fail() sets. Only an existing ScanFailure keeps its target.
            val failure = if (e is ScanFailure) ScanFailure(reason, area, e.target)
            else ScanFailure(reason, area, null)
            log("  ${failure.message}")
            throw failure
        }
    }

    private fun verifyMods(
        modsDir: Path,
        quarantineDir: Path,
        scanner: BoundedJarScanner,
    ): Int {
        var quarantined = 0
        var count = 0
        requireDirectory(modsDir)
        // use closes the stream even when fail throws mid-iteration.
        Files.newDirectoryStream(modsDir).use { modStream ->
            for (modPath in modStream) {
                if (++count > MAX_DIRECTORY_ITEMS) fail("ITEM_LIMIT")
                // This runs before the extension filter, so a symlink of any name aborts the whole
                // scan.
                if (Files.isSymbolicLink(modPath)) {
                    throw ScanFailure(ScanFailure.Reason.SYMLINK, ScanFailure.Area.MODS,
                        ScanTarget.capture(modsDir.parent, modPath))
                }
                // Subdirectories and files that are not jars are skipped.
                if (!modPath.fileName.toString().endsWith(".jar", ignoreCase = true)) continue
                checkingFile(modsDir.parent, modPath) {
                    // DETECTED quarantines the jar. UNVERIFIABLE throws from checkResult, so the
                    // jar is not moved.
                    if (checkResult(scanner.scan(modPath))) {
                        quarantine(modPath, quarantineDir)
                        quarantined++
                    }
                }
            }
        }
        return quarantined
    }

    private fun scanResourcePacks(
        packsDir: Path,
        quarantineDir: Path,
        scanner: BoundedJarScanner,
    ): Int {
        requireDirectory(packsDir)
        var blocked = 0
        var count = 0
        Files.newDirectoryStream(packsDir).use { packStream ->
            for (packPath in packStream) {
                if (++count > MAX_DIRECTORY_ITEMS) fail("ITEM_LIMIT")
                // Read once without following links, then reused for the symlink, directory and
                // regular-file decisions.
                val attributes = Files.readAttributes(
                    packPath, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
                )
                if (attributes.isSymbolicLink) {
                    throw ScanFailure(ScanFailure.Reason.SYMLINK,
                        ScanFailure.Area.RESOURCE_PACKS, ScanTarget.capture(packsDir.parent, packPath))
                }
                val packName = packPath.fileName.toString()
                checkingFile(packsDir.parent, packPath) {
                    // A name match quarantines the pack without reading it. For a directory, only
                    // pack.mcmeta is inspected, and a missing pack.mcmeta counts as clean. Only
                    // regular .zip files are scanned, and other files are left alone.
                    val isSuspicious = if (matchesXrayKeyword(packName)) {
                        true
                    } else if (attributes.isDirectory) {
                        val mcmeta = packPath.resolve("pack.mcmeta")
                        Files.exists(mcmeta, LinkOption.NOFOLLOW_LINKS) &&
                            checkResult(scanner.scanPackMetadata(mcmeta, ::matchesXrayKeyword))
                    } else if (attributes.isRegularFile &&
                        packName.endsWith(".zip", ignoreCase = true)) {
                        checkResult(scanner.scanResourcePack(packPath, ::matchesXrayKeyword))
                    } else {
                        false
                    }
                    if (isSuspicious) {
                        quarantine(packPath, quarantineDir)
                        blocked++
                    }
                }
            }
        }
        return blocked
    }

    /**
     * UNVERIFIABLE never yields false. It throws, so a file that cannot be checked stops the scan
     * instead of passing.
     */
    private fun checkResult(result: BoundedJarScanner.Result): Boolean = when (result.verdict) {
        BoundedJarScanner.Verdict.CLEAN -> false
        BoundedJarScanner.Verdict.DETECTED -> true
        // SYMBOLIC_LINK and ACCESS_DENIED are renamed to match ScanFailure reasons. Other reason
        // names pass through, and fail() falls back to READ for a null or unknown name.
        BoundedJarScanner.Verdict.UNVERIFIABLE -> fail(
            when (result.reason) {
                BoundedJarScanner.Reason.SYMBOLIC_LINK -> "SYMLINK"
                BoundedJarScanner.Reason.ACCESS_DENIED -> "ACCESS"
                else -> result.reason?.name ?: "READ"
            }
        )
    }

    /**
     * Also passed to the scanner as the predicate for metadata and zip checks.
     */
    internal fun matchesXrayKeyword(text: String): Boolean =
        XRAY_KEYWORDS.any { keyword -> text.contains(keyword, ignoreCase = true) }

    // Re-throws scan failures with the file being checked attached as target.
    private inline fun checkingFile(root: Path, path: Path, action: () -> Unit) {
        // Only a ScanFailure is rewrapped with this target. Other exceptions reach the outer catch
        // with no target.
        val target = ScanTarget.capture(root, path)
        try {
            action()
        } catch (e: ScanFailure) {
            throw ScanFailure(e.reason, e.area, target)
        }
    }

    private fun requireDirectory(path: Path) {
        // NOFOLLOW_LINKS reports a link as SYMLINK instead of resolving it. A missing path throws
        // here and becomes READ in the outer catch.
        val attrs = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        if (attrs.isSymbolicLink) fail("SYMLINK")
        if (!attrs.isDirectory) fail("DIRECTORY")
    }

    private fun quarantine(path: Path, quarantineDir: Path) {
        try {
            if (Files.isSymbolicLink(path)) fail("SYMLINK")
            // createDirectory is not recursive. It relies on mcDir having already passed
            // requireDirectory.
            if (!Files.exists(quarantineDir, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(quarantineDir)
            requireDirectory(quarantineDir)
            // A random name avoids collisions, so the original file name is not kept.
            Files.move(path, quarantineDir.resolve("${UUID.randomUUID()}.quarantined"))
        } catch (e: Exception) {
            // Any failure in this block is reported as QUARANTINE, including a SYMLINK or
            // DIRECTORY from the checks above.
            fail("QUARANTINE")
        }
    }

    private fun fail(code: String): Nothing {
        // Looks up the reason by its exact enum name.
        val reason = ScanFailure.Reason.entries.firstOrNull { it.name == code } ?: ScanFailure.Reason.READ
        // The area is always INSTANCE here, and callers replace it with the real area and target.
        throw ScanFailure(reason, ScanFailure.Area.INSTANCE)
    }

}
