package ru.torrazo.launcher.update

import java.io.File
import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.DeltaChannel

/**
 * Staged-delta online update. Downloads ONLY the changed files, each verified
 * against the (signed) manifest, into `<root>/.altera-staged/<version>/`.
 * Any failure → returns null and the caller falls back to the installer path
 * — never a half-applied update.
 */
suspend fun stage(
    channel: DeltaChannel,
    targetVersion: String,
    onProgress: ((Float) -> Unit)?,
): DeltaUpdater.StagedDelta? = withContext(Dispatchers.IO) {   // blocking file and network I/O
    try {
        val root = DeltaUpdater.installRoot() ?: return@withContext null
        val pubKey = UpdateSigning.publicKeyB64() ?: return@withContext null   // no key → can't verify → installer
        val tmp = Files.createTempDirectory("altera-delta")
        val manifestFile = tmp.resolve("manifest.json")
        val sigFile = tmp.resolve("manifest.sig")

        // Manifest and signature are fetched with byte caps, and the signature is checked against
        // the exact downloaded bytes before any JSON is parsed.
        HttpEngine.downloadFile(channel.manifest, manifestFile, maxBytes = 4L * 1024 * 1024)
        HttpEngine.downloadFile("${channel.manifest}.sig", sigFile, maxBytes = 64L * 1024)
        val manifestBytes = Files.readAllBytes(manifestFile)
        val sig = Files.readString(sigFile).trim()
        if (!UpdateSigning.verify(manifestBytes, sig, pubKey)) {
            System.err.println("[delta] manifest signature INVALID — falling back to installer")
            return@withContext null
        }

        val manifest = HttpEngine.json.decodeFromString(
            DeltaUpdater.DeltaManifest.serializer(), manifestBytes.decodeToString()
        )
        // A valid signature alone is not enough: a correctly signed manifest for another version
        // or OS would still be rejected here.
        if (manifest.version != targetVersion || manifest.os != "windows") return@withContext null
        if (manifest.files.isEmpty() || manifest.files.size > 5000) return@withContext null
        // Every path is checked before any local file is resolved or written, so one bad entry
        // rejects the whole manifest.
        if (manifest.files.any { !DeltaUpdater.isSafeRelPath(it.path) }) return@withContext null

        val changed = manifest.files.filter { f ->
            val local = root.resolve(f.path.replace('/', File.separatorChar))
            !Files.isRegularFile(local) || !DeltaUpdater.sha256(local).equals(f.sha256, ignoreCase = true)
        }
        // If every listed file already matches its hash, staging returns null too, so the caller
        // takes the installer path.
        if (changed.isEmpty()) return@withContext null                       // whole-file version equal → nothing to stage
        val totalBytes = changed.sumOf { it.size }
        if (totalBytes > 2L * 1024 * 1024 * 1024) return@withContext null    // guard: implausible delta → installer

        val stagedRoot = root.resolve(".altera-staged").resolve(targetVersion)
        var downloaded = 0L
        for (f in changed) {
            val staged = stagedRoot.resolve(f.path.replace('/', File.separatorChar))
            // A file left from an earlier staging run that already matches its hash is counted as
            // done and not downloaded again.
            if (Files.isRegularFile(staged) && DeltaUpdater.sha256(staged).equals(f.sha256, ignoreCase = true)) {
                downloaded += f.size
                onProgress?.invoke((downloaded.toFloat() / totalBytes).coerceIn(0f, 1f))
                continue
            }
            Files.createDirectories(staged.parent)
            // Progress is the bytes from finished files plus the current file's bytes, over the
            // total; for example, with 30 of 100 done and 20 in flight it reports 0.5.
            val base = downloaded
            HttpEngine.downloadFile(
                "${channel.files}/${DeltaUpdater.encodePath(f.path)}", staged,
                progress = { done, _ ->
                    onProgress?.invoke(((base + done).toFloat() / totalBytes).coerceIn(0f, 1f))
                },
            )
            // A mismatched file is deleted so a later run cannot count it as already staged.
            if (!DeltaUpdater.sha256(staged).equals(f.sha256, ignoreCase = true)) {
                Files.deleteIfExists(staged)
                System.err.println("[delta] staged hash mismatch for ${f.path} — falling back")
                return@withContext null
            }
            downloaded += f.size
        }

        // The plan is written only after every changed file has verified, so no plan exists for a
        // partial stage.
        val plan = DeltaUpdater.buildPlan(root, stagedRoot, targetVersion, manifest, changed)
        val planFile = root.resolve(".altera-staged").resolve("$targetVersion.plan")
        Files.write(planFile, plan.joinToString("\n").toByteArray())
        DeltaUpdater.StagedDelta(targetVersion, root, planFile, changed.size, downloaded)
    } catch (e: Exception) {
        System.err.println("[delta] staging failed: ${e.message} — falling back to installer")
        null
    }
}
