/*
 * Tests skin validation and the skin projection. SkinPng.check accepts 64×64 and 64×32 PNGs,
 * guesses slim arms from transparent pixels, and rejects other input. SkinProjector builds 12
 * cuboids with four vertices per face and texture coordinates taken from the standard skin layout.
 * The test checks face visibility when the model faces the camera, the inset UV square of the
 * head's front, and the arm placement and width.
 */
package ru.torrazo.launcher.skin

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SkinTest {
    /**
     * fill returns ARGB per pixel: 0 is fully transparent, -1 is opaque white.
     */
    private fun png(w: Int, h: Int, fill: (Int, Int) -> Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, fill(x, y))
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    @Test
    fun `check accepts a skin, guesses slim, refuses the rest`() {
        // Fully opaque, so the slim columns are filled and slimGuess must be false.
        val classic = SkinPng.check(png(64, 64) { _, _ -> 0xFF336699.toInt() })
        assertTrue(classic is SkinPng.Check.Ok && !classic.slimGuess && classic.height == 64)
        // Columns 54–55 of the right arm empty → slim.
        val slim = SkinPng.check(png(64, 64) { x, y -> if (x in 54..55 && y in 20..31) 0 else -1 })
        assertTrue(slim is SkinPng.Check.Ok && slim.slimGuess)
        // The 64×32 layout is also accepted.
        assertTrue(SkinPng.check(png(64, 32) { _, _ -> -1 }) is SkinPng.Check.Ok)
        // Rejected inputs: non-PNG bytes, a 32×32 image, a fully transparent 64×64 image, and a
        // 40000-byte zero buffer.
        for (bad in listOf("not a png".toByteArray(), png(32, 32) { _, _ -> -1 }, png(64, 64) { _, _ -> 0 }, ByteArray(40000)))
            assertTrue(SkinPng.check(bad) is SkinPng.Check.Bad)
    }

    @Test
    fun `projection shows the front, textured from the standard layout`() {
        val p = SkinProjector(slim = false)
        assertEquals(12, p.cuboids.size)
        // 12 cuboids × 6 faces × 4 corners = 288 vertices.
        assertEquals(12 * 6 * 4, p.vertexCount)
        val idx = p.project(0f, 0f, 100f, 100f, 2f)
        // The index count must be a multiple of 6, which fits two triangles per visible quad.
        assertTrue(idx.isNotEmpty() && idx.size % 6 == 0)
        // Facing the camera (+z): every front face is visible, every back face hidden.
        p.cuboids.forEachIndexed { ci, c ->
            c.faces.forEachIndexed { fi, f ->
                if (f.normal[2] == 1f) assertTrue(p.isVisible(ci, fi))
                if (f.normal[2] == -1f) assertTrue(!p.isVisible(ci, fi))
            }
        }
        // The head's front face maps to the face square (8..16, 8..16), inset, and sits above the body.
        val head = p.cuboids.indexOfFirst { it.part == SkinGeometry.Part.HEAD && !it.overlay }
        val front = p.cuboids[head].faces.indexOfFirst { it.normal[2] == 1f }
        // Vertices are laid out cuboid by cuboid, four per face. So the head's front starts at
        // (faces of all earlier cuboids + front's face index) × 4.
        val v0 = (p.cuboids.take(head).sumOf { it.faces.size } + front) * 4
        // texCoords holds two floats per vertex, u then v, so vertex n's u is at 2n.
        val us = (0 until 4).map { p.texCoords[(v0 + it) * 2] }
        val vs = (0 until 4).map { p.texCoords[(v0 + it) * 2 + 1] }
        // UV_INSET pulls each edge inward from the 8..16 square, for example 8 + inset and 16 −
        // inset.
        assertEquals(8f + SkinProjector.UV_INSET, us.min(), 1e-4f); assertEquals(16f - SkinProjector.UV_INSET, us.max(), 1e-4f)
        assertEquals(8f + SkinProjector.UV_INSET, vs.min(), 1e-4f); assertEquals(16f - SkinProjector.UV_INSET, vs.max(), 1e-4f)
        // y is the second float of each projected position. Every head corner must lie above 100,
        // the fourth argument passed to project.
        assertTrue((0 until 4).all { p.positions[(v0 + it) * 2 + 1] < 100f })
        // Right arm on screen-left; slim arms are 3 px wide.
        val arm = { s: SkinProjector -> s.cuboids.first { it.part == SkinGeometry.Part.RIGHT_ARM && !it.overlay }.faces.flatMap { f -> (0 until 4).map { f.corners[it * 3] } } }
        // Corner x is every third float. The classic right arm's minimum x is −8, and the slim arm
        // spans 3 units.
        assertEquals(-8f, arm(p).min()); assertEquals(3f, arm(SkinProjector(true)).let { it.max() - it.min() })
    }
}
