/*
 * Tests ScreenshotLibrary over several sources at once. scan merges images from every source
 * folder newest first, keeps each source's name, skips non-image files and tolerates a missing
 * folder. thumbnail scales into a box and writes a cache file that later calls read even after the
 * original is deleted. pruneCache trims that cache to a file count.
 */
package ru.torrazo.launcher.screenshot

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScreenshotLibraryTest {
    @Test
    fun `scan lists images newest first and thumbnails come from the cache`() {
        val root = Files.createTempDirectory("shots")
        val a = Files.createDirectories(root.resolve("a")); val b = Files.createDirectories(root.resolve("b"))
        val old = a.resolve("old.png"); val new = b.resolve("new.png")
        // A 2:1 image, so fitting it into a 100×100 box yields 100×50.
        for (p in listOf(old, new)) ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", p.toFile())
        Files.writeString(a.resolve("notes.txt"), "x")
        // Explicit times of 1000 and 2000 ms decide the order, not the order of creation.
        Files.setLastModifiedTime(old, FileTime.fromMillis(1_000)); Files.setLastModifiedTime(new, FileTime.fromMillis(2_000))

        // Source i3 points at a folder that does not exist, and scan must still return the other
        // two.
        val shots = ScreenshotLibrary.scan(listOf(ScreenshotSource("i1", "A", a), ScreenshotSource("i2", "B", b), ScreenshotSource("i3", "C", root.resolve("none"))))
        assertEquals(listOf("new.png" to "B", "old.png" to "A"), shots.map { it.path.fileName.toString() to it.instanceName })

        val cache = root.resolve("cache")
        val thumb = ScreenshotLibrary.thumbnail(shots[0], 100, 100, cache)
        assertEquals(100 to 50, thumb!!.width to thumb.height)
        assertEquals(1, Files.list(cache).use { it.count() })
        // The second call is served from the cache even when the original is gone.
        Files.delete(new)
        assertNotNull(ScreenshotLibrary.thumbnail(shots[0], 100, 100, cache))
        ScreenshotLibrary.thumbnail(shots[1], 50, 50, cache)
        // Two cached thumbnails exist at this point, and pruning with maxFiles = 1 must leave one.
        ScreenshotLibrary.pruneCache(cache, maxFiles = 1)
        assertEquals(1, Files.list(cache).use { it.count() })
    }
}
