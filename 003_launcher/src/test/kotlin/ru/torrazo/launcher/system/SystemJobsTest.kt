/*
 * Tests the single-instance handoff and Linux desktop shortcuts. A second SingleInstance.acquire
 * on the same directory returns null and passes its request to the first holder's callback.
 * DesktopShortcut.createLinux writes an entry whose Exec line quotes the executable and carries
 * arguments that parseLaunchArg maps back to the instance id.
 */
package ru.torrazo.launcher.system

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.model.Instance
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class SystemJobsTest {
    @TempDir lateinit var dir: Path

    @Test fun `a second launch hands its request to the running instance`() {
        val got = CompletableFuture<SingleInstance.Request>()
        // The first acquire must succeed (!!). Its callback completes the future with whatever a
        // later launch forwards.
        val first = SingleInstance.acquire(dir, SingleInstance.Request.Show) { got.complete(it) }!!
        // The second acquire must return null without running its own callback.
        assertNull(SingleInstance.acquire(dir, SingleInstance.Request.Launch("pack-1")) { fail("second server") })
        // Waits up to 10 seconds for the forwarded Launch request to arrive.
        assertEquals(SingleInstance.Request.Launch("pack-1"), got.get(10, TimeUnit.SECONDS))
        first.close()
    }

    @Test fun `a Linux desktop shortcut launches its instance`() {
        // The executable name contains a space, which tests the quoting in Exec.
        val exe = Files.createDirectories(dir.resolve("opt/altera/bin")).resolve("Altera Launcher")
        val file = DesktopShortcut.createLinux(Instance("pack-1", "Моя сборка", "1.21.1"), exe, dir.resolve("Desktop"))
        val entry = Files.readString(file)
        assertTrue(entry.contains("Name=Моя сборка"))
        val exec = entry.lines().first { it.startsWith("Exec=") }
        assertTrue(exec.startsWith("Exec=\"${exe.toAbsolutePath()}\""))
        // The arguments after the quoted path are split on spaces and must parse back to the id.
        assertEquals("pack-1", DesktopShortcut.parseLaunchArg(exec.substringAfter("\" ").split(" ").toTypedArray()))
        // Creating the shortcut again returns the same file path.
        assertEquals(file, DesktopShortcut.createLinux(Instance("pack-1", "Моя сборка", "1.21.1"), exe, dir.resolve("Desktop")), "its own shortcut is replaced")
    }
}
