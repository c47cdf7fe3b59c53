/*
 * Tests mod management against a TestServer that mimics the backend and Modrinth. It covers
 * syncing a signed modpack into a mods folder, installing one mod through a cache, finding and
 * applying updates by file hash, and classifying dropped files. Jars are built in memory with
 * seeded random padding, so each tag gives stable, distinct bytes and hashes. version() registers
 * the CDN route for a file and returns the matching Modrinth version JSON, so the listed hashes
 * agree with the bytes served.
 */
package ru.torrazo.launcher.mod

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import ru.torrazo.launcher.TestFiles.hash
import ru.torrazo.launcher.TestFiles.zip
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.edSign
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.LoaderType

class ModTest {
    /**
     * java.util.Random is seeded with the tag, so jar(1) always yields the same 2048 padding bytes
     * and differs from jar(2).
     */
    private fun jar(tag: Int) = zip("fabric.mod.json" to "{}".toByteArray(), "pad.bin" to ByteArray(2048).also { java.util.Random(tag.toLong()).nextBytes(it) })

    /** A Modrinth version object whose one file is served by [s] from the CDN. */
    private fun version(s: TestServer, project: String, number: String, bytes: ByteArray): String {
        // The file name is both the last CDN path segment and the name the installed jar gets in
        // mods, such as a-1.0.jar.
        val name = "$project-$number.jar"
        s.route("GET /cdn.modrinth.com/data/$project/versions/$number/$name") { TestServer.Reply(200, bytes) }
        return """{"id":"$project-$number","project_id":"$project","version_number":"$number","version_type":"release",
            "files":[{"url":"https://cdn.modrinth.com/data/$project/versions/$number/$name","filename":"$name","primary":true,
            "size":${bytes.size},"hashes":{"sha1":"${hash("SHA-1", bytes)}","sha512":"${hash("SHA-512", bytes)}"}}]}"""
    }

    @Test
    fun `managed modpack sync installs, keeps, cleans up and then skips`() = TestServer().use { s ->
        val a = jar(1); val b = jar(2)
        // The pack, version 3, requires two mods, a and b.
        val spec = """{"name":"Altera RP","version":3,"mcVersion":"1.21.1","mods":[{"projectId":"a","slug":"a"},{"projectId":"b","slug":"b"}]}"""
        // The spec is embedded as a JSON string value, and edSign signs exactly its bytes, so the
        // signature covers the exact text that was served.
        s.json("GET /backend.example/api/launcher/modpack/signed") { """{"modpack":${JsonPrimitive(spec)},"signature":"${edSign(spec.toByteArray())}"}""" }
        s.json("GET /api.modrinth.com/v2/project/a/version") { "[${version(s, "a", "1.0", a)}]" }
        s.json("GET /api.modrinth.com/v2/project/b/version") { "[${version(s, "b", "2.0", b)}]" }
        val game = Files.createTempDirectory("game"); val mods = Files.createDirectories(game.resolve("mods"))
        Files.write(mods.resolve("b-2.0.jar"), b)                // already right
        Files.write(mods.resolve("OptiFine_HD.jar"), ByteArray(4)) // conflicting
        Files.write(mods.resolve("old-1.0.jar"), ByteArray(4))     // managed before, dropped now
        Files.write(mods.resolve("mine.jar"), ByteArray(4))        // the player's own
        // The earlier manifest is for version 2 and lists old-1.0.jar and b-2.0.jar; the player's
        // mine.jar was never listed.
        Files.writeString(mods.resolve(".altera-mods.json"), """{"modpackName":"Altera RP","modpackVersion":2,"requiredFileNames":["old-1.0.jar","b-2.0.jar"],"syncedAt":0,"complete":true}""")

        val cache = game.resolve("cache")
        val r = runBlocking { ModManager.syncFromServer(mods, cache, "1.21.1", log = {}) }
        // Only a was missing: the result's first count is 1, against all zeros on the later sync
        // when nothing changes.
        assertEquals(ModManager.SyncResult(1, 0, 0), r)
        assertTrue(Files.readAllBytes(mods.resolve("a-1.0.jar")).contentEquals(a))
        // Both the conflicting jar and the jar that was managed before but is no longer required
        // are removed.
        assertFalse(Files.exists(mods.resolve("OptiFine_HD.jar")) || Files.exists(mods.resolve("old-1.0.jar")))
        assertTrue(Files.exists(mods.resolve("mine.jar")))
        assertEquals(listOf("a-1.0.jar", "b-2.0.jar"), ModManager.getRequiredModFileNames(mods))
        // Requests are counted so the next sync can be shown to make exactly one.
        val calls = s.calls.size
        assertEquals(ModManager.SyncResult(0, 0, 0), runBlocking { ModManager.syncFromServer(mods, cache, "1.21.1", log = {}) })
        assertEquals(calls + 1, s.calls.size) // only the modpack was asked

        // Repair drops the manifest, so the next launch syncs again in full.
        runBlocking { ModManager.repairManaged(game) }
        assertTrue(ModManager.getRequiredModFileNames(mods).isEmpty())
    }

    @Test
    fun `a mod is installed from Modrinth, a bad file left in the cache is fetched again`() = TestServer().use { s ->
        val a = jar(1)
        s.json("GET /api.modrinth.com/v2/project/a/version") { "[${version(s, "a", "1.0", a)}]" }
        val game = Files.createTempDirectory("game"); val cache = Files.createDirectories(game.resolve("cache"))
        Files.write(cache.resolve("a-1.0.jar"), ByteArray(4)) // left by a download that failed its hash check
        // The cached a-1.0.jar fails its hash check, so the install fetches it again from the CDN
        // and writes it into mods, a folder the test never created.
        assertTrue(runBlocking { ModManager.installModToCustom("a", "1.21.1", "fabric", game.resolve("mods"), cache) {} })
        assertTrue(Files.readAllBytes(game.resolve("mods/a-1.0.jar")).contentEquals(a))
    }

    @Test
    fun `mod updates are found and applied from Modrinth`() = TestServer().use { s ->
        val old = jar(1); val new = jar(2)
        // Both Modrinth lookups are keyed by the SHA-512 of the installed file.
        val key = hash("SHA-512", old)
        // The update endpoint answers with 2.0 and the plain lookup with 1.0, the installed
        // version, giving the from and to versions.
        s.json("POST /api.modrinth.com/v2/version_files/update") { """{"$key":${version(s, "a", "2.0", new)}}""" }
        s.json("POST /api.modrinth.com/v2/version_files") { """{"$key":${version(s, "a", "1.0", old)}}""" }
        val mods = Files.createTempDirectory("mods")
        val file = mods.resolve("a-1.0.jar").also { Files.write(it, old) }
        val inst = Instance(id = "c", name = "c", mcVersion = "1.21.1", loaderType = LoaderType.FABRIC)

        val found = runBlocking { ModUpdater.check(inst, listOf(ModUpdater.LocalMod(file, key))) } as ModUpdater.CheckResult.Found
        val u = found.updates.single()
        assertEquals(listOf("1.0", "2.0"), listOf(u.fromVersion, u.toVersion))
        val updated = runBlocking { ModUpdater.apply(u, mods.resolve("cache")) }
        // apply writes the new file under its own name in the old file's folder, then removes the
        // old file.
        assertEquals(mods.resolve("a-2.0.jar"), updated)
        assertTrue(Files.readAllBytes(updated).contentEquals(new)); assertFalse(Files.exists(file))

        // A server-managed instance is never updated.
        assertEquals(ModUpdater.CheckResult.Found(emptyList()), runBlocking { ModUpdater.check(inst.copy(serverManaged = true), listOf(ModUpdater.LocalMod(file, key))) })
    }

    @Test
    fun `mod updates report an unreachable Modrinth`() = TestServer().use {
        val inst = Instance(id = "c", name = "c", mcVersion = "1.21.1", loaderType = LoaderType.QUILT)
        // No routes are registered, so the Modrinth request gets no valid reply and check reports
        // Unreachable rather than an empty Found.
        assertEquals(ModUpdater.CheckResult.Unreachable, runBlocking { ModUpdater.check(inst, listOf(ModUpdater.LocalMod(Path.of("x.jar"), "ab"))) })
    }

    @Test
    fun `dropped files are classified and put into their folder`() {
        val dir = Files.createTempDirectory("drop"); val game = Files.createTempDirectory("game")
        fun f(name: String, bytes: ByteArray) = dir.resolve(name).also { Files.write(it, bytes) }
        val mod = f("m.jar", jar(1))
        // A zip with pack.mcmeta is a resource pack, one with a shaders folder is a shader pack,
        // and any other zip is unknown; the one-byte .mrpack and the .txt can only be decided by
        // their names.
        val kinds = listOf(mod, f("r.zip", zip("pack.mcmeta" to ByteArray(1))), f("s.zip", zip("Pack/shaders/a.fsh" to ByteArray(1))),
            f("u.zip", zip("a.txt" to ByteArray(1))), f("p.mrpack", ByteArray(1)), f("n.txt", ByteArray(1))).map { ContentDrop.classify(it) }
        assertEquals(listOf(ContentDrop.Kind.MOD, ContentDrop.Kind.RESOURCE_PACK, ContentDrop.Kind.SHADER_PACK,
            ContentDrop.Kind.UNKNOWN_ZIP, ContentDrop.Kind.MRPACK, ContentDrop.Kind.UNSUPPORTED), kinds)
        assertEquals(game.resolve("mods/m.jar"), ContentDrop.put(mod, ContentDrop.Kind.MOD, game))
        assertTrue(Files.readAllBytes(game.resolve("mods/m.jar")).contentEquals(jar(1)))
        // A .jar that is not a valid zip is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { ContentDrop.put(f("fake.jar", ByteArray(10)), ContentDrop.Kind.MOD, game) }
        // put refuses the UNKNOWN_ZIP kind with IllegalStateException, even for a file that is a
        // valid mod jar.
        assertThrows<IllegalStateException> { ContentDrop.put(mod, ContentDrop.Kind.UNKNOWN_ZIP, game) }
    }
}
