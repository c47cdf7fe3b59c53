/*
 * Records one file found directly inside a subfolder of a game directory, together with its
 * attributes read at capture time. The file can then be shown under a sanitized label, opened in
 * its folder, or moved aside. Instances come only from capture, which normalizes both paths and
 * rejects files not exactly two levels below the root. disable compares the capture-time
 * attributes with fresh ones, so changes made after capture are detected before anything moves.
 */
package ru.torrazo.launcher.anticheat

import java.awt.Desktop
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.text.Normalizer
import java.util.UUID
import ru.torrazo.launcher.diagnostic.ConsolePrivacy

class ScanTarget private constructor(
    private val root: Path,
    private val source: Path,
    private val original: BasicFileAttributes?,
) {
    /**
     * This is computed once at construction and is the generic label whenever the name fails any
     * safeLabel check.
     */
    val displayName = safeLabel(source.fileName.toString())
    /**
     * If the file key is null, or attributes could not be read at capture, disable reports
     * UNAVAILABLE.
     */
    val canDisable: Boolean get() = original?.isRegularFile == true && !original.isSymbolicLink && original.fileKey() != null
    override fun toString(): String = "ScanTarget(local)"

    /**
     * Any exception, including a missing desktop, turns into false.
     */
    fun openFolder(): Boolean = runCatching {
        if (!safeParents() || !Desktop.isDesktopSupported()) return@runCatching false
        Desktop.getDesktop().open(source.parent.toFile())
        true
    }.getOrDefault(false)

    enum class DisableResult { DISABLED, CHANGED, UNAVAILABLE }

    // Moves the file into a fresh slot under ".altera-disabled", but only if it is unchanged since capture.
    fun disable(): DisableResult = try {
        val before = original ?: return DisableResult.UNAVAILABLE
        if (!canDisable || !safeParents()) return DisableResult.UNAVAILABLE
        // Attributes are read again without following links, so a file swapped, edited or resized
        // since capture yields CHANGED.
        val now = Files.readAttributes(source, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        if (!now.isRegularFile || now.isSymbolicLink || now.fileKey() != before.fileKey() || now.size() != before.size() || now.lastModifiedTime() != before.lastModifiedTime())
            return DisableResult.CHANGED
        val disabled = root.resolve(".altera-disabled")
        // An existing entry that is a link or a plain file fails the next check rather than being
        // reused.
        if (!Files.exists(disabled, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(disabled)
        if (!disabled.ordinaryDirectory()) return DisableResult.UNAVAILABLE
        // A random subfolder per call keeps two disabled files with the same name from colliding.
        val slot = Files.createDirectory(disabled.resolve(UUID.randomUUID().toString()))
        // The real name is kept only when safeLabel left it unchanged.
        val name = displayName.takeIf { it == source.fileName.toString() } ?: "file.disabled"
        // The empty slot is removed when the move fails.
        try { Files.move(source, slot.resolve(name)) } catch (_: Exception) { runCatching { Files.deleteIfExists(slot) }; return DisableResult.UNAVAILABLE }
        DisableResult.DISABLED
    } catch (_: Exception) {
        DisableResult.UNAVAILABLE
    }

    /**
     * capture stored root normalized, so gameDir is normalized the same way before comparing.
     */
    fun belongsTo(gameDir: Path): Boolean = root == gameDir.toAbsolutePath().normalize()

    /**
     * Only files directly inside mods or resourcepacks under the root qualify, with neither
     * directory a symbolic link.
     */
    private fun safeParents(): Boolean =
        source.parent.parent == root && source.parent.fileName.toString() in setOf("mods", "resourcepacks") && root.ordinaryDirectory() && source.parent.ordinaryDirectory()

    companion object {
        internal fun capture(root: Path, source: Path): ScanTarget? = runCatching {
            val base = root.toAbsolutePath().normalize()
            val file = source.toAbsolutePath().normalize()
            // For root /g, /g/mods/a.jar passes, while /g/a.jar has grandparent / and yields null.
            if (file.parent?.parent != base) return@runCatching null
            // An unreadable file still yields a target, with null attributes.
            val attrs = runCatching { Files.readAttributes(file, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS) }.getOrNull()
            ScanTarget(base, file, attrs)
        }.getOrNull()
        private fun Path.ordinaryDirectory(): Boolean = Files.isDirectory(this, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(this)
        // Names that are too long, contain odd characters, look like IP addresses or carry private data get a generic label.
        internal fun safeLabel(raw: String): String {
            val value = Normalizer.normalize(raw, Normalizer.Form.NFKC)
            if (value.length > 160 || value.any(Char::isISOControl) || !value.matches(Regex("[\\p{L}\\p{N} ._+()\\[\\]-]+")) || Regex("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}").containsMatchIn(value) || ConsolePrivacy.line(value) != value) return "Файл сборки"
            return value
        }
    }
}
