package ru.torrazo.launcher.mod

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

/**
 * Detects what kind of content a dropped file is and where it belongs in the
 * game directory. Zip archives are told apart by their layout only.
 */
object ContentDrop {

    enum class Kind(val folder: String?) {
        MOD("mods"),
        RESOURCE_PACK("resourcepacks"),
        SHADER_PACK("shaderpacks"),
        UNKNOWN_ZIP(null),    // zip without pack.mcmeta/shaders — exact type unknown
        MRPACK(null),         // modpack
        UNSUPPORTED(null)
    }

    /**
     * Directories, names without a file name and unrecognized extensions are all UNSUPPORTED; only
     * ".zip" opens the archive, so a ".jar" or ".mrpack" is typed by its name alone.
     */
    fun classify(file: Path): Kind {
        val name = (file.fileName ?: return Kind.UNSUPPORTED).toString().lowercase()
        if (!Files.isRegularFile(file)) return Kind.UNSUPPORTED
        return when {
            name.endsWith(".jar") -> Kind.MOD
            name.endsWith(".mrpack") -> Kind.MRPACK
            name.endsWith(".zip") -> classifyZip(file)
            else -> Kind.UNSUPPORTED
        }
    }

    internal fun classifyZip(file: Path): Kind = try {
        ZipFile(file.toFile()).use { zip ->
            val entries = zip.entries().asSequence().map { it.name.replace('\\', '/') }.toList()
            classifyEntries(entries)
        }
    } catch (e: Throwable) {
        Kind.UNSUPPORTED
    }

    internal fun classifyEntries(names: List<String>): Kind {
        // Shaders count at the root ("shaders/x") or exactly one folder deep ("Pack/shaders/x");
        // deeper nesting is not detected.
        val hasShaders = names.any { it.startsWith("shaders/") || SHADERS_IN_FOLDER.matches(it) }
        // Only a root-level pack.mcmeta counts; one inside a subfolder does not make a resource
        // pack.
        val hasPackMeta = names.any { it == "pack.mcmeta" }
        return when {
            hasShaders && !hasPackMeta -> Kind.SHADER_PACK
            hasPackMeta && !hasShaders -> Kind.RESOURCE_PACK
            // both or neither present — the type is ambiguous
            else -> Kind.UNKNOWN_ZIP
        }
    }

    /**
     * Atomically place a file into `<gameDir>/<folder>/`: write to a `.part`,
     * then move it into place — the game never sees a half-written file.
     * A file already inside the target folder is a no-op.
     */
    fun put(file: Path, kind: Kind, gameDir: Path): Path {
        val folder = kind.folder
            ?: error("Непонятно, куда положить ${file.fileName}")

        // Only a valid mod jar goes into mods, whatever its file name says.
        if (kind == Kind.MOD && !ModManager.validateMod(file)) {
            throw IllegalArgumentException("${file.fileName} — не мод")
        }

        val targetDir = gameDir.resolve(folder)
        Files.createDirectories(targetDir)
        val target = targetDir.resolve(file.fileName.toString())
        // Dropping a file that already sits at its target returns early; copying it onto itself
        // via the .part would be pointless.
        if (target.toAbsolutePath().normalize() == file.toAbsolutePath().normalize()) return target

        val part = targetDir.resolve("${file.fileName}.part")
        Files.copy(file, part, StandardCopyOption.REPLACE_EXISTING)
        // The move replaces an existing file of the same name, so re-dropping updates it.
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
        return target
    }

    private val SHADERS_IN_FOLDER = Regex("^[^/]+/shaders/.*")
}
