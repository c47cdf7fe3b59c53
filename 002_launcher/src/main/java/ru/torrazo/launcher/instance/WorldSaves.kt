/*
 * Reads world folders under a game directory's saves folder, making copies with unique names and
 * deleting them recursively. list builds each entry with describe, which measures size through
 * folderSize. copy picks its target name with copyName and removes a partial copy with
 * deleteRecursively. Filesystem errors while reading fall back to empty lists or zero values
 * instead of throwing.
 */
package ru.torrazo.launcher.instance

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Comparator

object WorldSaves {

    /**
     * Only the first copy uses this suffix; later copies add a number inside the parentheses.
     */
    const val COPY_SUFFIX = " (копия)"

    data class World(
        val folderName: String,
        val path: Path,
        val sizeBytes: Long,
        val lastPlayedMs: Long
    )

    /**
     * Sorted newest first, with ties ordered by case-insensitive folder name; a missing or
     * unreadable saves folder gives an empty list.
     */
    fun list(gameDir: Path): List<World> {
        val saves = gameDir.resolve("saves")
        if (!Files.isDirectory(saves)) return emptyList()
        return runCatching {
            Files.list(saves).use { stream ->
                stream.filter { Files.isDirectory(it) }
                    .map { describe(it) }
                    .toList()
            }
        }.getOrDefault(emptyList())
            .sortedWith(
                compareByDescending<World> { it.lastPlayedMs }
                    .thenBy { it.folderName.lowercase() }
            )
    }

    fun describe(dir: Path): World {
        val levelDat = dir.resolve("level.dat")
        // The modification time of level.dat stands in for the last-played time; without it the
        // value is 0, which sorts last.
        val lastPlayed = runCatching {
            if (Files.exists(levelDat)) Files.getLastModifiedTime(levelDat).toMillis() else 0L
        }.getOrDefault(0L)
        return World(
            folderName = dir.fileName.toString(),
            path = dir,
            sizeBytes = folderSize(dir),
            lastPlayedMs = lastPlayed
        )
    }

    /**
     * Unreadable files count as 0 bytes, and a failed walk makes the whole size 0.
     */
    private fun folderSize(dir: Path): Long = runCatching {
        Files.walk(dir).use { walk ->
            walk.filter { Files.isRegularFile(it) }
                .mapToLong { runCatching { Files.size(it) }.getOrDefault(0L) }
                .sum()
        }
    }.getOrDefault(0L)

    /**
     * For "World": "World (копия)", then "World (копия 2)", "World (копия 3)", and so on until
     * exists returns false.
     */
    fun copyName(original: String, exists: (String) -> Boolean): String {
        val first = original + COPY_SUFFIX
        if (!exists(first)) return first
        var n = 2
        while (true) {
            val candidate = "$original (копия $n)"
            if (!exists(candidate)) return candidate
            n++
        }
    }

    fun copy(world: Path): Path {
        val saves = world.parent
        // The copy goes beside the original in the same saves folder, and name clashes are checked
        // on disk.
        val target = saves.resolve(
            copyName(world.fileName.toString()) { Files.exists(saves.resolve(it)) }
        )
        try {
            Files.walkFileTree(world, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // Directories are created before their files are visited, so each copy has its
                    // parent folder.
                    Files.createDirectories(target.resolve(world.relativize(dir).toString()))
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // session.lock is left out of the copy
                    if (file.fileName.toString() != "session.lock") {
                        Files.copy(
                            file,
                            target.resolve(world.relativize(file).toString()),
                            StandardCopyOption.COPY_ATTRIBUTES
                        )
                    }
                    return FileVisitResult.CONTINUE
                }
            })
        } catch (e: Exception) {
            // A partial copy is removed, cleanup errors are ignored, and the original exception is
            // rethrown.
            runCatching { deleteRecursively(target) }
            throw e
        }
        return target
    }

    fun deleteRecursively(dir: Path) {
        if (!Files.exists(dir)) return
        Files.walk(dir).use { walk ->
            walk.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
    }
}
