/*
 * Decides whether a local mod jar, resource pack or standalone pack metadata file is clean, holds
 * a known cheat, or cannot be verified. Each public entry point runs its work inside guarded,
 * which turns Detected, Rejected and I/O failures into a Result. An archive scan first copies the
 * source into a temporary snapshot and checks its end-of-central-directory record. It then reads
 * metadata entries to learn which nested jars are declared, and recurses into nested archives
 * through further snapshots. Four counters on the instance bound entries, archives, expanded bytes
 * and input bytes; they are only ever incremented, so every scan made with one scanner draws on
 * the same budget.
 */
package ru.torrazo.launcher.anticheat

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Scans local regular files by copying them, without following links, into
 * temporary snapshots and inspecting those within fixed limits. Classes are
 * evidence only when their entry path starts with a known cheat package.
 */
class BoundedJarScanner(
    private val limits: Limits = Limits(),
) {
    /**
     * maxMetadataBytes is an Int because metadata is buffered in memory. maxDepth counts nesting
     * levels below the outer archive, so a value of 0 rejects any nested jar with DEPTH_LIMIT.
     */
    data class Limits(
        val maxFileBytes: Long = 128L * 1024L * 1024L,
        val maxMetadataBytes: Int = 512 * 1024,
        val maxEntries: Int = 250_000,
        val maxDepth: Int = 4,
        val maxExpandedBytes: Long = 512L * 1024L * 1024L,
        val maxArchives: Int = 512,
        val maxInputBytes: Long = 512L * 1024L * 1024L,
        val maxCentralDirectoryBytes: Long = 8L * 1024L * 1024L,
    ) {
        /**
         * Construction fails with IllegalArgumentException for a non-positive budget or a negative
         * depth.
         */
        init {
            require(maxFileBytes > 0L && maxMetadataBytes > 0 && maxMetadataBytes < Int.MAX_VALUE)
            require(maxEntries > 0 && maxDepth >= 0 && maxExpandedBytes > 0L)
            require(maxArchives > 0 && maxInputBytes > 0L && maxCentralDirectoryBytes > 0L)
        }
    }

    /**
     * CLEAN only when the whole scan finished without an exception; UNVERIFIABLE covers every
     * limit, parse or access failure.
     */
    enum class Verdict { CLEAN, DETECTED, UNVERIFIABLE }

    /**
     * The first three reasons are thrown only with Detected; the rest reach a Result only through
     * reject or the access handlers in guarded.
     */
    enum class Reason {
        KNOWN_MOD_ID,
        KNOWN_CLASS,
        RESOURCE_KEYWORD,
        FILE_LIMIT,
        METADATA_LIMIT,
        ENTRY_LIMIT,
        DEPTH_LIMIT,
        EXPANDED_LIMIT,
        ARCHIVE_LIMIT,
        INPUT_LIMIT,
        UNREADABLE,
        MALFORMED_METADATA,
        JSON_DEPTH_LIMIT,
        SYMBOLIC_LINK,
        CENTRAL_DIRECTORY_LIMIT,
        UNSUPPORTED_ARCHIVE,
        ACCESS_DENIED,
        TEMP_STORAGE,
    }

    /**
     * reason is null only for CLEAN results.
     */
    data class Result(
        val verdict: Verdict,
        val reason: Reason? = null,
    )

    /**
     * These totals persist between calls, so a second scan on the same instance starts from the
     * first scan's totals.
     */
    private var entries = 0
    private var archives = 0
    private var expandedBytes = 0L
    private var inputBytes = 0L

    /**
     * For a mod jar, metadata is checked for mod ids and nested jar declarations, and class entry
     * paths are matched against known packages.
     */
    fun scan(jar: Path): Result = guarded { scanSnapshot(jar, resourcePack = false) }

    /**
     * Only pack.mcmeta inside the archive is inspected, with its description passed to suspicious;
     * resourcePack disables both the class check and nested archive scanning.
     */
    fun scanResourcePack(
        zip: Path,
        suspicious: (String) -> Boolean,
    ): Result = guarded { scanSnapshot(zip, resourcePack = true, suspicious = suspicious) }

    /** Evaluates a standalone file as pack.mcmeta. */
    fun scanPackMetadata(file: Path, suspicious: (String) -> Boolean): Result = guarded {
        // Links and non-regular files are refused before opening, and an oversized file is refused
        // before any byte is read.
        val attributes = sourceAttributes(file)
        if (attributes.size() > limits.maxMetadataBytes) reject(Reason.METADATA_LIMIT)
        // The standalone file is charged as one entry against maxEntries.
        countEntry()
        val buffer = ByteArrayOutputStream()
        // The bounded copy enforces the metadata cap on the bytes actually read, which also covers
        // a file that grew after its attributes were read.
        Files.newInputStream(
            file,
            StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS,
        ).use { copyBounded(it, buffer, limits.maxMetadataBytes.toLong(), Reason.METADATA_LIMIT) }
        // The fixed name selects the pack.mcmeta branch of inspectMetadata, which returns no
        // nested jars.
        inspectMetadata("pack.mcmeta", buffer.toByteArray(), suspicious)
    }

    /**
     * Detected and Rejected extend RuntimeException, so they must be caught before the generic
     * Exception clause, which would otherwise report them as UNREADABLE. Errors such as
     * OutOfMemoryError are not Exceptions and propagate.
     */
    private fun guarded(action: () -> Unit): Result = try {
        action()
        Result(Verdict.CLEAN)
    } catch (detected: Detected) {
        Result(Verdict.DETECTED, detected.reason)
    } catch (rejected: Rejected) {
        Result(Verdict.UNVERIFIABLE, rejected.reason)
    } catch (e: AccessDeniedException) {
        Result(Verdict.UNVERIFIABLE, Reason.ACCESS_DENIED)
    } catch (e: SecurityException) {
        Result(Verdict.UNVERIFIABLE, Reason.ACCESS_DENIED)
    } catch (e: Exception) {
        Result(Verdict.UNVERIFIABLE, Reason.UNREADABLE)
    }

    private fun sourceAttributes(path: Path): BasicFileAttributes {
        val attrs = Files.readAttributes(
            path,
            BasicFileAttributes::class.java,
            LinkOption.NOFOLLOW_LINKS,
        )
        // With NOFOLLOW_LINKS the attributes describe the link itself, so a link is reported as
        // SYMBOLIC_LINK instead of being resolved to its target.
        if (attrs.isSymbolicLink) reject(Reason.SYMBOLIC_LINK)
        // Directories and other non-regular files end here.
        if (!attrs.isRegularFile) reject(Reason.UNREADABLE)
        return attrs
    }

    private fun scanSnapshot(
        path: Path,
        resourcePack: Boolean,
        suspicious: (String) -> Boolean = { false },
    ) {
        // This is an early check based on attributes; the copy loop below enforces the same bound
        // on the bytes actually read.
        if (sourceAttributes(path).size() > limits.maxFileBytes) reject(Reason.FILE_LIMIT)
        // The size checks and the ZIP parser both work on this private copy, so they see the same
        // bytes even if the source changes. The copy is deleted after scanning.
        snapshot { snapshotPath ->
            Files.newInputStream(
                path,
                StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS,
            ).use { input ->
                Files.newOutputStream(
                    snapshotPath,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    LinkOption.NOFOLLOW_LINKS,
                ).use { output ->
                    val buffer = ByteArray(8192)
                    // total bounds this file, while inputBytes accumulates across every outer
                    // snapshot made by this instance. Both checks run before the write, so the
                    // chunk that crosses a limit never reaches the snapshot.
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read.toLong()
                        inputBytes += read.toLong()
                        if (total > limits.maxFileBytes) reject(Reason.FILE_LIMIT)
                        if (inputBytes > limits.maxInputBytes) reject(Reason.INPUT_LIMIT)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // The outer archive starts at depth 0.
            scanArchive(snapshotPath, depth = 0, resourcePack = resourcePack, suspicious = suspicious)
        }
    }

    private fun scanArchive(
        path: Path,
        depth: Int,
        resourcePack: Boolean,
        suspicious: (String) -> Boolean,
    ) {
        if (depth > limits.maxDepth) reject(Reason.DEPTH_LIMIT)
        // archives counts every archive opened, the outer snapshot included. For example,
        // maxArchives 512 allows the outer jar plus 511 nested ones across this instance.
        archives++
        if (archives > limits.maxArchives) reject(Reason.ARCHIVE_LIMIT)
        // The preflight runs before ZipFile opens the file, so the declared entry count and
        // directory size are bounded before the JDK parses the directory.
        val centralDirectoryEntries = preflightDirectory(path)

        // The count ZipFile reports must equal the count declared in the end record; any mismatch
        // is treated as unreadable.
        ZipFile(path.toFile()).use { zip ->
            if (zip.size() != centralDirectoryEntries) reject(Reason.UNREADABLE)
            // Entries are collected once and each is counted, so both passes below iterate the
            // same list and the entry budget is charged once per entry.
            val directoryEntries = ArrayList<ZipEntry>(centralDirectoryEntries)
            val entryEnumeration = zip.entries()
            while (entryEnumeration.hasMoreElements()) {
                countEntry()
                directoryEntries += entryEnumeration.nextElement()
            }
            // Holds the nested jar paths declared by metadata; as a set, duplicates across
            // metadata files collapse.
            val declaredNested = LinkedHashSet<String>()
            for (entry in directoryEntries) {
                val isMetadataEntry = if (resourcePack) entry.name == "pack.mcmeta"
                else entry.name == "fabric.mod.json" || entry.name == "quilt.mod.json"
                if (!isMetadataEntry) continue
                // When the size is marked unknown, the size comparison in readEntry is skipped.
                // The metadata byte cap and the CRC comparison still apply.
                val unknownMetadataSize = hasUnknownMetadataSize(entry)
                if (!unknownMetadataSize && entry.size > limits.maxMetadataBytes) {
                    reject(Reason.METADATA_LIMIT)
                }
                val buffer = ByteArrayOutputStream()
                readEntry(
                    zip = zip,
                    entry = entry,
                    output = buffer,
                    maxBytes = limits.maxMetadataBytes.toLong(),
                    reason = Reason.METADATA_LIMIT,
                    unknownSize = unknownMetadataSize,
                )
                // Nested jar paths from every metadata file are merged into one set.
                declaredNested += inspectMetadata(entry.name, buffer.toByteArray(), suspicious)
            }
            if (declaredNested.size > limits.maxArchives) reject(Reason.ARCHIVE_LIMIT)
            // getEntry returns null for a missing path, and null != false holds, so a missing
            // declared jar rejects just as a declared directory does.
            if (declaredNested.any { zip.getEntry(it)?.isDirectory != false }) {
                reject(Reason.UNREADABLE)
            }

            for (entry in directoryEntries) {
                val name = entry.name
                // Mod jars only: a non-directory .class entry whose path starts with a listed
                // package counts as evidence, and the first hit ends the scan.
                if (!resourcePack && !entry.isDirectory && name.endsWith(".class") &&
                    CHEAT_PACKAGES.any { name.startsWith(it) }
                ) {
                    throw Detected(Reason.KNOWN_CLASS)
                }
                // A nested archive is any non-directory entry ending in .jar, in any letter case,
                // or any path declared in metadata. For example, libs/a.JAR qualifies without a
                // declaration.
                val nestedArchive = !resourcePack && !entry.isDirectory &&
                    (name.endsWith(".jar", ignoreCase = true) || name in declaredNested)
                if (!nestedArchive) continue
                // ZipEntry.size is -1 when unknown, which passes here; readEntry then caps the
                // decoded bytes at maxFileBytes.
                if (entry.size > limits.maxFileBytes) reject(Reason.FILE_LIMIT)
                // These limits are checked before copying, so no snapshot is written for an
                // archive that would be refused.
                if (depth >= limits.maxDepth) reject(Reason.DEPTH_LIMIT)
                if (archives >= limits.maxArchives) reject(Reason.ARCHIVE_LIMIT)
                // Each inner snapshot exists only for the recursive scan and is deleted as the
                // recursion unwinds.
                snapshot { innerPath ->
                    Files.newOutputStream(
                        innerPath,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        LinkOption.NOFOLLOW_LINKS,
                    ).use { output ->
                        readEntry(
                            zip = zip,
                            entry = entry,
                            output = output,
                            maxBytes = limits.maxFileBytes,
                            reason = Reason.FILE_LIMIT,
                        )
                    }
                    // Nested archives are always scanned as mod jars, one level deeper.
                    scanArchive(
                        path = innerPath,
                        depth = depth + 1,
                        resourcePack = false,
                        suspicious = suspicious,
                    )
                }
            }
        }
    }

    /**
     * Validates the snapshot's end-of-central-directory record from a fixed
     * tail buffer and returns the declared entry count.
     */
    private fun preflightDirectory(path: Path): Int {
        FileChannel.open(
            path,
            StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            val length = channel.size()
            // 22 bytes is the length of an end record with an empty comment.
            if (length < MIN_EOCD_BYTES) reject(Reason.UNREADABLE)
            // The tail covers the longest possible comment. For a 100-byte file it is the whole
            // file; for a large file it is 22 + 65535 = 65557 bytes.
            val tailLength = minOf(length, (MIN_EOCD_BYTES + MAX_EOCD_COMMENT).toLong()).toInt()
            val tail = ByteBuffer.allocate(tailLength).order(ByteOrder.LITTLE_ENDIAN)
            channel.position(length - tailLength.toLong())
            while (tail.hasRemaining()) {
                if (channel.read(tail) < 0) reject(Reason.UNREADABLE)
            }
            val maxComment = tailLength - MIN_EOCD_BYTES
            // Candidates are tried from the highest offset downward. A match also needs its
            // comment length field at offset 20 to end exactly at the file end. For example, in a
            // 1000-byte file with no comment the record starts at 978, and 978 + 22 + 0 = 1000.
            val eocd = (maxComment downTo 0).firstOrNull { start ->
                tail.getInt(start) == SIGNATURE_EOCD &&
                    start + MIN_EOCD_BYTES + tail.readUnsignedShort(start + 20) == tailLength
            } ?: reject(Reason.UNREADABLE)
            // Per the ZIP end record layout, offsets 4 and 6 hold disk numbers, 8 and 10 the
            // per-disk and total entry counts, and 12 and 16 the directory size and offset.
            val diskEntries = tail.readUnsignedShort(eocd + 4)
            val centralEntries = tail.readUnsignedShort(eocd + 10)
            val directorySize = tail.readUnsignedInt(eocd + 12)
            val directoryOffset = tail.readUnsignedInt(eocd + 16)
            val zip64Required =
                diskEntries == 0xffff || centralEntries == 0xffff ||
                    directorySize == 0xffff_ffffL || directoryOffset == 0xffff_ffffL
            // Only single-disk archives with matching entry counts and no Zip64 markers are
            // accepted.
            if (diskEntries != 0 || tail.readUnsignedShort(eocd + 6) != 0 ||
                tail.readUnsignedShort(eocd + 8) != centralEntries ||
                centralEntries == 0xffff || zip64Required
            ) {
                reject(Reason.UNSUPPORTED_ARCHIVE)
            }
            // The count is compared with what remains of the instance's entry budget, before any
            // entry is enumerated.
            if (centralEntries > limits.maxEntries - entries) reject(Reason.ENTRY_LIMIT)
            if (directorySize > limits.maxCentralDirectoryBytes) reject(Reason.CENTRAL_DIRECTORY_LIMIT)
            val directoryEnd = directoryOffset + directorySize
            // The directory must end at or before the end record's file offset, length -
            // tailLength + eocd. With length 1000, tailLength 1000 and eocd 978, offset + size
            // must not exceed 978.
            if (directoryEnd > length - tailLength + eocd) reject(Reason.UNREADABLE)
            return centralEntries
        }
    }

    /**
     * Returns true only when the size field is 0xffffffff and no extra block with id 0x0001
     * exists; a missing extra array also counts as unknown. Extra blocks are walked as 4-byte id
     * and length headers, and a block that overruns the array rejects as UNREADABLE.
     */
    private fun hasUnknownMetadataSize(entry: ZipEntry): Boolean {
        if (entry.size != 0xffff_ffffL) return false
        val extra = entry.extra ?: return true
        val fields = ByteBuffer.wrap(extra).order(ByteOrder.LITTLE_ENDIAN)
        var zip64 = false
        while (fields.hasRemaining()) {
            if (fields.remaining() < 4) reject(Reason.UNREADABLE)
            val id = fields.short.toInt() and 0xffff
            val size = fields.short.toInt() and 0xffff
            if (size > fields.remaining()) reject(Reason.UNREADABLE)
            if (id == 0x0001) zip64 = true
            fields.position(fields.position() + size)
        }
        return !zip64
    }

    private fun readEntry(
        zip: ZipFile,
        entry: ZipEntry,
        output: OutputStream,
        maxBytes: Long,
        reason: Reason,
        unknownSize: Boolean = false,
    ) {
        // The decoded size and CRC must match what the central directory declares.
        if (entry.compressedSize !in 0..limits.maxFileBytes) reject(Reason.FILE_LIMIT)
        // The CRC is computed over the decoded bytes. With unknownSize set, only the CRC is
        // compared.
        zip.getInputStream(entry).use { input ->
            val crc = CRC32()
            val size = copyBounded(input, output, maxBytes, reason, crc)
            if ((!unknownSize && entry.size != size) || entry.crc != crc.value) {
                reject(Reason.UNREADABLE)
            }
        }
    }

    /**
     * Returns the number of bytes copied; output and crc are optional. Each chunk is checked
     * against the per-call cap and the instance-wide expanded budget before it is written. For
     * example, with maxBytes 10 and chunks of 8 then 4, the scan rejects at a total of 12, after 8
     * bytes were written.
     */
    private fun copyBounded(
        input: InputStream,
        output: OutputStream?,
        maxBytes: Long,
        reason: Reason,
        crc: CRC32? = null,
    ): Long {
        val buffer = ByteArray(8192)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return total
            total += read.toLong()
            expandedBytes += read.toLong()
            if (total > maxBytes) reject(reason)
            if (expandedBytes > limits.maxExpandedBytes) reject(Reason.EXPANDED_LIMIT)
            crc?.update(buffer, 0, read)
            output?.write(buffer, 0, read)
        }
    }

    private fun inspectMetadata(
        name: String,
        bytes: ByteArray,
        suspicious: (String) -> Boolean,
    ): Set<String> {
        // Invalid UTF-8 throws CharacterCodingException, which guarded reports as UNREADABLE
        // rather than MALFORMED_METADATA.
        val text = bytes.decodeToString(throwOnInvalidSequence = true)
        // The character pass refuses deep nesting before the parser sees it.
        precheckJsonDepth(text)
        // Parse errors and a root that is not an object both become MALFORMED_METADATA.
        val root = try {
            Json.parseToJsonElement(text) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: reject(Reason.MALFORMED_METADATA)

        if (name == "pack.mcmeta") {
            val packValue = root["pack"] as? JsonObject ?: reject(Reason.MALFORMED_METADATA)
            val description = packValue["description"] ?: reject(Reason.MALFORMED_METADATA)
            // The description is passed as JSON text, so a string arrives with its quotes and
            // escapes, and an object or array arrives serialized.
            if (suspicious(description.toString())) throw Detected(Reason.RESOURCE_KEYWORD)
            return emptySet()
        }

        // Quilt metadata keeps the id and jars under quilt_loader.
        val modValue = if (name == "quilt.mod.json") {
            root["quilt_loader"] as? JsonObject ?: reject(Reason.MALFORMED_METADATA)
        } else root
        val id = modValue["id"] as? JsonPrimitive ?: reject(Reason.MALFORMED_METADATA)
        if (!id.isString || id.content.isBlank()) reject(Reason.MALFORMED_METADATA)
        // The id is lowercased before lookup, so letter case does not avoid a match.
        if (id.content.lowercase() in CHEAT_IDS) throw Detected(Reason.KNOWN_MOD_ID)
        // jars may be absent, giving an empty set. If present, it must be an array whose elements
        // are strings or objects with a string file field. For example, ["a.jar", {"file":
        // "b.jar"}] yields {a.jar, b.jar}.
        return modValue["jars"]?.let { value ->
            (value as? JsonArray)?.map { element ->
                val file = (element as? JsonObject)?.get("file") ?: element
                val primitive = file as? JsonPrimitive ?: reject(Reason.MALFORMED_METADATA)
                if (!primitive.isString || primitive.content.isBlank()) {
                    reject(Reason.MALFORMED_METADATA)
                }
                primitive.content
            }?.toSet() ?: reject(Reason.MALFORMED_METADATA)
        } ?: emptySet()
    }

    /**
     * Counts bracket nesting outside string literals and tracks backslash escapes, so an escaped
     * quote does not end a string. Only opening brackets are checked, so 65 consecutive '[' reject
     * even when the rest of the text is invalid.
     */
    private fun precheckJsonDepth(text: String) {
        var depth = 0
        var inString = false
        var escaped = false
        for (character in text) {
            if (inString) {
                if (escaped) escaped = false
                else if (character == '\\') escaped = true
                else if (character == '"') inString = false
                continue
            }
            when (character) {
                '"' -> inString = true
                '[', '{' -> {
                    if (++depth > MAX_JSON_DEPTH) reject(Reason.JSON_DEPTH_LIMIT)
                }
                ']', '}' -> depth--
            }
        }
    }

    private fun countEntry() {
        entries++
        if (entries > limits.maxEntries) reject(Reason.ENTRY_LIMIT)
    }

    /**
     * The temp file is deleted even when action throws Detected or Rejected. A failure to create
     * it maps to TEMP_STORAGE.
     */
    private inline fun snapshot(action: (Path) -> Unit) {
        val snapshotPath = try {
            Files.createTempFile("altera-scan-", ".zip")
        } catch (e: Exception) {
            reject(Reason.TEMP_STORAGE)
        }
        try {
            action(snapshotPath)
        } finally {
            Files.deleteIfExists(snapshotPath)
        }
    }

    /**
     * Returning Nothing lets reject serve as the right side of an elvis expression.
     */
    private fun reject(reason: Reason): Nothing = throw Rejected(reason)

    /**
     * The absolute get ignores the buffer position; the mask removes sign extension.
     */
    private fun ByteBuffer.readUnsignedShort(offset: Int): Int =
        getShort(offset).toInt() and 0xffff

    private fun ByteBuffer.readUnsignedInt(offset: Int): Long =
        getInt(offset).toLong() and 0xffff_ffffL

    /**
     * These exceptions unwind scans of any depth straight to guarded.
     */
    private class Detected(val reason: Reason) : RuntimeException()
    private class Rejected(val reason: Reason) : RuntimeException()

    private companion object {
        /**
         * Caps bracket nesting in metadata text.
         */
        const val MAX_JSON_DEPTH = 64
        const val SIGNATURE_EOCD = 0x06054b50
        const val MIN_EOCD_BYTES = 22
        const val MAX_EOCD_COMMENT = 0xffff

        val CHEAT_IDS = setOf(
            "meteor-client", "wurst", "baritone", "fabritone", "mathax",
            "hacktheworld", "thunderhack", "anticope", "bleachhack",
            "aoba-client", "lambda-client", "ares", "inertia", "aristois",
            "xray", "xray-mod",
        )

        val CHEAT_PACKAGES = listOf(
            "meteordevelopment/meteorclient/",
            "net/wurstclient/",
            "baritone/",
            "mathax/",
            "dev/hacktheworld/",
            "thunder/hacksclient/",
            "anticope/",
            "dev/xdark/clientapi/",
            "me/rina/hyperpop/",
            "kassuk/bol/",
            "bleach/hack/",
        )
    }
}
