/*
 * Tests the mrpack round trip between PackExporter, Mrpack.readIndex, ImportDetector and
 * PackImporter against a loopback TestServer. The server answers the Modrinth version-files lookup
 * and serves the CDN file. A mod whose SHA-1 the lookup returns becomes a linked index entry,
 * while every other file goes under overrides/. The first test exports a built game folder and
 * imports it back. The second exports with no routes registered and expects everything embedded.
 * The third imports a hand-made index and expects bad entries to fail without writing outside the
 * destination.
 */
package ru.torrazo.launcher.pack

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.torrazo.launcher.TestFiles.hash
import ru.torrazo.launcher.TestFiles.zip
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.LoaderType

class PackTest {
    /**
     * Filled with 1s, unlike own's 2s, so the two jars have different SHA-1 and SHA-512 hashes.
     * The lookup reply below is keyed by this hash.
     */
    private val known = ByteArray(2048) { 1 }   // a mod Modrinth knows
    /**
     * No route answers for this hash, so export must put this jar under overrides/mods.
     */
    private val own = ByteArray(2048) { 2 }     // one it does not
    private val cdn = "cdn.modrinth.com/data/P/versions/V/known.jar"
    /**
     * mcVersion and loaderVersion must appear as the minecraft and fabric-loader dependencies, and
     * the name must survive import.
     */
    private val inst = Instance(id = "c1", name = "Мой пак", mcVersion = "1.21.1", loaderType = LoaderType.FABRIC, loaderVersion = "0.16.5")

    /**
     * Each call makes a new temp game folder with two mods, one config file and one world, so
     * tests never share files.
     */
    private fun game(): Path = Files.createTempDirectory("game").also { g ->
        Files.createDirectories(g.resolve("mods")); Files.createDirectories(g.resolve("config")); Files.createDirectories(g.resolve("saves/W"))
        Files.write(g.resolve("mods/known.jar"), known); Files.write(g.resolve("mods/own.jar"), own)
        Files.writeString(g.resolve("config/x.txt"), "cfg"); Files.write(g.resolve("saves/W/level.dat"), ByteArray(4))
    }

    /**
     * Set of entry names, so order in the archive does not matter. use closes the ZipFile.
     */
    private fun entries(zip: Path) = ZipFile(zip.toFile()).use { z -> z.entries().asSequence().map { it.name }.toSet() }

    @Test
    fun `export links Modrinth mods, embeds the rest, and the pack imports back`() = TestServer().use { s ->
        s.json("POST /api.modrinth.com/v2/version_files") {
            """{"${hash("SHA-1", known)}":{"project_id":"P","files":[{"url":"https://$cdn","filename":"known.jar","size":${known.size},
               "hashes":{"sha1":"${hash("SHA-1", known)}","sha512":"${hash("SHA-512", known)}"}}]}}"""
        }
        // Serves the known bytes at the linked URL, so import can download the file and check its
        // hash.
        s.route("GET /$cdn") { TestServer.Reply(200, known) }
        val target = Files.createTempDirectory("out").resolve("pack.mrpack")
        // includeWorlds = true is why saves/W/level.dat is expected in the archive at the entry
        // check below.
        val report = runBlocking { PackExporter.export(inst, game(), target, includeWorlds = true) }
        // One linked mod (known.jar) out of two, one world, and Modrinth reported online because
        // the lookup answered.
        assertEquals(listOf(1, 2, 1, false), listOf(report.linked, report.mods, report.worlds, report.modrinthOffline))
        val index = Mrpack.readIndex(target)
        assertEquals(mapOf("minecraft" to "1.21.1", "fabric-loader" to "0.16.5"), index.dependencies)
        // single() also asserts that own.jar did not become an index entry.
        val f = index.files.single()
        assertEquals(listOf("mods/known.jar", hash("SHA-1", known), hash("SHA-512", known), "https://$cdn"),
            listOf(f.path, f.hashes["sha1"], f.hashes["sha512"], f.downloads.single()))
        // known.jar is absent from overrides because it is linked. Only the unknown mod, the
        // config and the world are embedded.
        assertEquals(setOf("modrinth.index.json", "overrides/mods/own.jar", "overrides/config/x.txt", "overrides/saves/W/level.dat"), entries(target))

        // Import: the linked mod comes from the CDN (hash checked), the rest from overrides.
        val found = ImportDetector.detect(target) as ImportDetection.Found
        val c = found.candidates.single()
        // counts.mods is 2 because it covers both the index entry and the embedded mod.
        assertEquals(listOf("Мой пак", "1.21.1", LoaderType.FABRIC, 2), listOf(c.name, c.mcVersion, c.loader, c.counts.mods))
        val dest = Files.createTempDirectory("imported")
        val imported = runBlocking { PackImporter.import(c, dest) }
        assertTrue(imported.failed.isEmpty(), imported.failed.toString())
        assertTrue(Files.readAllBytes(dest.resolve("mods/known.jar")).contentEquals(known))
        assertTrue(Files.readAllBytes(dest.resolve("mods/own.jar")).contentEquals(own))
        assertEquals("cfg", Files.readString(dest.resolve("config/x.txt")))
        assertEquals(2, imported.counts.mods)
    }

    @Test
    fun `export without Modrinth embeds everything`() = TestServer().use {
        val target = Files.createTempDirectory("out").resolve("pack.mrpack")
        // Worlds excluded, so the expected entry set below has no saves path.
        val report = runBlocking { PackExporter.export(inst, game(), target, includeWorlds = false) }
        assertTrue(report.modrinthOffline)
        assertEquals(0, Mrpack.readIndex(target).files.size)
        assertEquals(setOf("modrinth.index.json", "overrides/mods/known.jar", "overrides/mods/own.jar", "overrides/config/x.txt"), entries(target))
    }

    @Test
    fun `import refuses a file whose hash does not match, and paths or hosts outside the pack`() = TestServer().use { s ->
        s.route("GET /$cdn") { TestServer.Reply(200, known) }
        // Four entries: a zero SHA-1 mismatch, a path climbing out of the destination, a download
        // host other than the CDN, and a client-unsupported file. The last one is expected to be
        // skipped rather than counted as failed.
        val files = listOf(
            MrpackFile("mods/bad.jar", mapOf("sha1" to "0".repeat(40)), downloads = listOf("https://$cdn")),
            MrpackFile("../evil.jar", mapOf("sha1" to hash("SHA-1", known)), downloads = listOf("https://$cdn")),
            MrpackFile("mods/other.jar", mapOf("sha1" to hash("SHA-1", known)), downloads = listOf("https://example.org/x.jar")),
            MrpackFile("mods/server.jar", mapOf("sha1" to hash("SHA-1", known)), MrpackEnv(client = "unsupported"), listOf("https://$cdn")),
        )
        // Serialized with Mrpack.json, so the bytes follow the same format that readIndex parses.
        val index = Mrpack.json.encodeToString(MrpackIndex.serializer(), MrpackIndex(name = "p", files = files, dependencies = mapOf("minecraft" to "1.21.1")))
        val pack = Files.createTempDirectory("in").resolve("p.mrpack")
        Files.write(pack, zip("modrinth.index.json" to index.toByteArray(), "overrides/options.txt" to "a".toByteArray()))
        val dest = Files.createTempDirectory("imported")
        val c = (ImportDetector.detect(pack) as ImportDetection.Found).candidates.single()
        val report = runBlocking { PackImporter.import(c, dest) }
        assertEquals(3, report.failed.size, report.failed.toString())
        // evil.jar is looked for in dest's parent, which is where the "../" path would resolve.
        assertFalse(Files.exists(dest.resolve("mods/bad.jar")) || Files.exists(dest.resolve("mods/server.jar")) || Files.exists(dest.parent.resolve("evil.jar")))
        // Overrides still apply when entries fail, and the overrides/ prefix is stripped from the
        // target path.
        assertEquals("a", Files.readString(dest.resolve("options.txt")))
    }
}
