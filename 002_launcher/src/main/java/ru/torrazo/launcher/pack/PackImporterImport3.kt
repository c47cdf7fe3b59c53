/*
 * Imports a pack into the target game directory, either by installing an mrpack archive or by
 * copying content out of an existing game directory. It returns a report holding the content
 * counted in the target, the entries that failed and any folders left behind.
 */
package ru.torrazo.launcher.pack

import java.nio.file.Files
import java.nio.file.Path

internal class PackImporterImport3(
    private val targetGameDir: Path,
    private val candidate: ImportCandidate,
    private val downloader: suspend (String, Path, String?, String?) -> Unit,
    private val onProgress: (ImportProgress) -> Unit,
) {
    suspend fun run(): ImportReport {
        Files.createDirectories(targetGameDir)
        val failed = mutableListOf<String>()
        val leftBehind: List<String>
        val mrpack = candidate.mrpack
        if (mrpack != null) {
            // Reuses an index already parsed on the candidate and only reads the archive again
            // when none is cached.
            val index = candidate.mrpackIndex ?: Mrpack.readIndex(mrpack)
            failed += PackImporter.installMrpack(mrpack, index, targetGameDir, downloader, onProgress)
            leftBehind = emptyList()
        } else {
            val src = requireNotNull(candidate.gameDir) { "Нечего переносить" }
            failed += PackImporter.copyGameContent(src, targetGameDir, onProgress)
            leftBehind = PackImporter.otherFolders(src)
        }
        return ImportReport(ImportDetector.countContent(targetGameDir), failed, leftBehind)
    }
}
