/*
 * Tests InstanceRegistryManager's custom-instance life cycle and WorldSaves' handling of world
 * folders. The first test works on the registry under TestHome and needs a server-managed instance
 * to exist at load. It shows name de-duplication, the mods folder, activation, a lock that blocks
 * deletion, and deletion moving the active id to another instance. The second test builds a world
 * in a temp folder and checks its listed size, how copies are named, and deletion.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.model.LoaderType

class InstanceRegistryTest {
    @Test
    fun `custom instance is created, made active, locked and deleted`() {
        TestHome.dir
        // load() must already hold a server-managed instance; first() throws if there is none.
        val server = InstanceRegistryManager.load().instances.first { it.serverManaged }
        val reg = InstanceRegistryManager.createCustom("Мой пак", "1.21.1", LoaderType.FABRIC)
        // createCustom returns the whole registry, and the new instance is appended last.
        val inst = reg.instances.last()
        // A taken name gets a suffix.
        assertEquals("Мой пак 2", InstanceRegistryManager.createCustom("Мой пак", "1.21.1").instances.last().name)
        val dir = InstanceRegistryManager.getGameDir(inst)
        assertTrue(Files.isDirectory(dir.resolve("mods")))
        assertEquals(inst.id, InstanceRegistryManager.setActive(inst.id).activeId)

        // The lock is not re-entrant: a second acquire while it is held returns false, and delete
        // refuses a locked instance with IllegalStateException.
        assertTrue(InstanceRegistryManager.acquireLock(inst))
        assertFalse(InstanceRegistryManager.acquireLock(inst))
        assertThrows<IllegalStateException> { InstanceRegistryManager.delete(inst.id) }
        InstanceRegistryManager.releaseLock(inst)

        val after = InstanceRegistryManager.delete(inst.id)
        assertTrue(after.instances.none { it.id == inst.id })
        // Deleting the active instance leaves some other instance active, not none.
        assertTrue(after.activeId != inst.id && after.activeId != null)
        assertFalse(Files.exists(dir))
        // A server-managed instance cannot be deleted; setActive on an unknown id throws
        // IllegalArgumentException instead.
        assertThrows<IllegalStateException> { InstanceRegistryManager.delete(server.id) }
        assertThrows<IllegalArgumentException> { InstanceRegistryManager.setActive("nope") }
    }

    @Test
    fun `worlds are listed, copied without the lock and deleted`() {
        val game = Files.createTempDirectory("game")
        val w = Files.createDirectories(game.resolve("saves/Мир"))
        Files.write(w.resolve("level.dat"), ByteArray(10)); Files.write(w.resolve("session.lock"), ByteArray(1))
        Files.createDirectories(w.resolve("region")).resolve("r.0.0.mca").let { Files.write(it, ByteArray(5)) }
        // Size sums every file, session.lock included: 10 + 1 + 5 = 16 bytes.
        assertEquals(listOf("Мир" to 16L), WorldSaves.list(game).map { it.folderName to it.sizeBytes })

        val copy = WorldSaves.copy(w)
        assertEquals("Мир (копия)", copy.fileName.toString())
        // The copy keeps the region files but leaves out session.lock.
        assertTrue(Files.exists(copy.resolve("region/r.0.0.mca")) && !Files.exists(copy.resolve("session.lock")))
        // Once the plain copy name is taken, later copies are numbered from 2.
        assertEquals("Мир (копия 2)", WorldSaves.copy(w).fileName.toString())
        // The original plus two copies gives 3 worlds.
        assertEquals(3, WorldSaves.list(game).size)

        WorldSaves.deleteRecursively(copy)
        assertFalse(Files.exists(copy))
        assertEquals(2, WorldSaves.list(game).size)
    }
}
