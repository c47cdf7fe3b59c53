/*
 * Collects the regular files found during a directory walk into the given list and skips .DS_Store
 * entries.
 */
package ru.torrazo.launcher.pack

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.name

internal class PackImporterWalkFiles1(
    private val out: MutableList<Path>,
) : SimpleFileVisitor<Path>() {
    override fun visitFile(
        file: Path,
        attrs: BasicFileAttributes,
    ): FileVisitResult {
        if (attrs.isRegularFile && file.name != ".DS_Store") out += file
        return FileVisitResult.CONTINUE
    }

    /**
     * Files that cannot be visited are skipped, and the walk continues instead of aborting.
     */
    override fun visitFileFailed(
        file: Path,
        exc: IOException,
    ) = FileVisitResult.CONTINUE
}
