package ru.torrazo.launcher.skin

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Rotates the Minecraft cuboids (Y/X), projects them with a distance camera, and
 * produces a triangle INDEX buffer (drawn front parts over back parts) plus
 * per-vertex light colors. texCoords are constant; positions, colors and indices
 * are rebuilt in [project].
 */
class SkinProjector(slim: Boolean) {

    val cuboids: List<SkinGeometry.Cuboid> = SkinGeometry.model(slim)

    /** faceCount = sum over cuboids of faces; vertices = faceCount*4 (quads). */
    val faceCount: Int = cuboids.sumOf { it.faces.size }
    /**
     * Four vertices per quad face; every array below is sized from this count.
     */
    val vertexCount: Int = faceCount * 4

    /** Constant UV coords (u,v per vertex) with inset by [UV_INSET]. */
    val texCoords: FloatArray = FloatArray(vertexCount * 2)
    /** Projected (x,y) per vertex — rebuilt in [project]. */
    val positions: FloatArray = FloatArray(vertexCount * 2)
    /** ARGB shade per vertex — rebuilt in [project]. */
    val colors: IntArray = IntArray(vertexCount)

    private val rotated = FloatArray(vertexCount * 3)
    private val faceVisible = BooleanArray(faceCount)
    /**
     * faceBase maps a cuboid index to its first face in the flat per-face arrays, so face j of
     * cuboid ci sits at faceBase[ci] + j.
     */
    private val faceBase = IntArray(cuboids.size) // first flat-face index per cuboid

    init {
        var f = 0
        cuboids.forEachIndexed { ci, c ->
            faceBase[ci] = f
            for (face in c.faces) {
                val uv = face.uv
                // Centre of the face's four UV corners, used to tell which way each corner's inset
                // must go.
                val cu = (uv[0] + uv[2] + uv[4] + uv[6]) / 4f
                val cv = (uv[1] + uv[3] + uv[5] + uv[7]) / 4f
                for (k in 0 until 4) {
                    val u = uv[k * 2]
                    val v = uv[k * 2 + 1]
                    // Inset toward the face centre on whichever axis reaches the seam.
                    texCoords[(f * 4 + k) * 2] = u + if (u < cu) UV_INSET else -UV_INSET
                    texCoords[(f * 4 + k) * 2 + 1] = v + if (v < cv) UV_INSET else -UV_INSET
                }
                f++
            }
        }
    }

    /**
     * Project the model for the given view and return the INDEX buffer (quads as
     * 6 shorts each). Updates [positions] and [colors].
     *
     * @param yawDeg rotation around the vertical axis, in degrees
     * @param pitchDeg rotation around the horizontal axis, in degrees
     * @param cx,cy screen-space centre of the projection
     * @param scale projection scale
     * @param focusY model height the rotation pivots around
     */
    fun project(
        yawDeg: Float, pitchDeg: Float,
        cx: Float, cy: Float, scale: Float,
        focusY: Float = FOCUS_DEFAULT,
    ): ShortArray {
        val yaw = Math.toRadians(yawDeg.toDouble())
        val pitch = Math.toRadians(pitchDeg.toDouble())
        val cyaw = cos(yaw).toFloat(); val syaw = sin(yaw).toFloat()
        val cp = cos(pitch).toFloat(); val sp = sin(pitch).toFloat()

        // ---- rotate + project vertices ----
        var f = 0
        var visibleCount = 0
        for (c in cuboids) {
            for (face in c.faces) {
                // Face normal under the same rotation (for culling + shading).
                val n = face.normal
                // Yaw first, then pitch, in the same order and with the same formulas as the
                // corners below, so the normal stays consistent with the rotated face.
                val nx1 = n[0] * cyaw + n[2] * syaw
                val nz1 = -n[0] * syaw + n[2] * cyaw
                val ny2 = n[1] * cp - nz1 * sp
                val nz2 = n[1] * sp + nz1 * cp

                var cxs = 0f; var cys = 0f; var czs = 0f
                for (k in 0 until 4) {
                    val x = face.corners[k * 3]
                    // Subtracting focusY before rotating makes the model pivot around that height
                    // rather than around its feet.
                    val y = face.corners[k * 3 + 1] - focusY
                    val z = face.corners[k * 3 + 2]
                    val x1 = x * cyaw + z * syaw
                    val z1 = -x * syaw + z * cyaw
                    val y2 = y * cp - z1 * sp
                    val z2 = y * sp + z1 * cp
                    rotated[(f * 4 + k) * 3] = x1
                    rotated[(f * 4 + k) * 3 + 1] = y2
                    rotated[(f * 4 + k) * 3 + 2] = z2
                    // Perspective divide with the eye at z = CAMERA: a point at z2 = 0 keeps persp
                    // = 1, at z2 = 10 it gets 90/80 = 1.125. Rotated depths must stay below CAMERA
                    // or the divisor reaches zero or turns negative.
                    val persp = CAMERA / (CAMERA - z2)
                    positions[(f * 4 + k) * 2] = cx + x1 * persp * scale
                    // Screen y grows downward while model y grows upward, hence the subtraction.
                    positions[(f * 4 + k) * 2 + 1] = cy - y2 * persp * scale
                    cxs += x1; cys += y2; czs += z2
                }
                // Cull: face toward camera if normal · (camera(0, 0, CAMERA) - centre) > 0.
                val vx = 0 - cxs / 4
                val vy = 0 - cys / 4
                val vz = CAMERA - czs / 4
                // This tests against the real eye point rather than the view axis, so a face seen
                // at a grazing angle under perspective is still counted correctly.
                val visible = nx1 * vx + ny2 * vy + nz2 * vz > 0f
                faceVisible[f] = visible
                if (visible) visibleCount++

                // Shade + bake into the vertex colour (diffuse light).
                var d = nx1 * LIGHT_X + ny2 * LIGHT_Y + nz2 * LIGHT_Z
                d = max(0f, d)
                val shade = (0.72f + 0.28f * d).coerceIn(0f, 1f)
                val g = (shade * 255).toInt()
                // Opaque grey: the same value goes into R, G and B.
                val argb = (0xFF shl 24) or (g shl 16) or (g shl 8) or g
                for (k in 0 until 4) colors[(f * 4 + k)] = argb
                f++
            }
        }

        // ---- per-part (inner, overlay) depth order, back→front ----
        // World-space camera direction for the part ordering (straight from the
        // angle): camX < 0 → the right arm is nearer, so it draws last (on top).
        val camX = -CAMERA * cp * syaw
        val camY = CAMERA * sp + focusY
        val partOrder = partOrder(camX, camY)

        // ---- build the indexed triangle list: front parts last (on top) ----
        // Count indices: every visible face plus the back-facing overlay faces.
        var backOverlay = 0
        for (ci in cuboids.indices) {
            if (cuboids[ci].overlay) for (j in cuboids[ci].faces.indices) {
                if (!faceVisible[faceBase[ci] + j]) backOverlay++
            }
        }
        // Each overlay face is emitted once whether it faces toward or away from the camera, and
        // each visible inner face once, so this length matches the writes made by emit exactly.
        val indices = ShortArray((visibleCount + backOverlay) * 6)
        var w = 0
        // Indices are stored as shorts, so vertexCount must stay at or below 32767 for b + 3 to
        // keep its value after toShort().
        fun emit(face: Int) {
            val b = face * 4
            indices[w++] = b.toShort(); indices[w++] = (b + 1).toShort(); indices[w++] = (b + 2).toShort()
            indices[w++] = b.toShort(); indices[w++] = (b + 2).toShort(); indices[w++] = (b + 3).toShort()
        }
        for (part in partOrder) {
            // indexOfFirst returns -1 when a part has no inner or no overlay cuboid, and the
            // indexing below then throws, so every part listed by partOrder needs both.
            val base = cuboids.indexOfFirst { it.part == part && !it.overlay }
            val layer = cuboids.indexOfFirst { it.part == part && it.overlay }
            // Back-facing overlay faces first, then the visible inner faces, then the
            // visible overlay faces on top.
            for (j in cuboids[layer].faces.indices) if (!faceVisible[faceBase[layer] + j]) emit(faceBase[layer] + j)
            for (j in cuboids[base].faces.indices) if (faceVisible[faceBase[base] + j]) emit(faceBase[base] + j)
            for (j in cuboids[layer].faces.indices) if (faceVisible[faceBase[layer] + j]) emit(faceBase[layer] + j)
        }
        return indices
    }

    /**
     * Back-to-front draw order of the body parts for the given camera position,
     * so the nearest group draws last (on top).
     */
    internal fun partOrder(camX: Float, camY: Float): List<SkinGeometry.Part> {
        // The left/right arm order follows the derived camera x: past ORDER_THRESHOLD
        // on either side the body sits between the arms, closer to the centre both
        // arms draw before the body.
        val arms = when {
            camX < -ORDER_THRESHOLD -> listOf(SkinGeometry.Part.LEFT_ARM, SkinGeometry.Part.BODY, SkinGeometry.Part.RIGHT_ARM)
            camX > ORDER_THRESHOLD -> listOf(SkinGeometry.Part.RIGHT_ARM, SkinGeometry.Part.BODY, SkinGeometry.Part.LEFT_ARM)
            // Near the centre both arms draw before the body, so the body always stays on top of
            // them.
            camX < 0f -> listOf(SkinGeometry.Part.LEFT_ARM, SkinGeometry.Part.RIGHT_ARM, SkinGeometry.Part.BODY)
            else -> listOf(SkinGeometry.Part.RIGHT_ARM, SkinGeometry.Part.LEFT_ARM, SkinGeometry.Part.BODY)
        }
        // Legs only depend on the side of the camera.
        val legs = if (camX < 0f) listOf(SkinGeometry.Part.LEFT_LEG, SkinGeometry.Part.RIGHT_LEG)
        else listOf(SkinGeometry.Part.RIGHT_LEG, SkinGeometry.Part.LEFT_LEG)
        val head = listOf(SkinGeometry.Part.HEAD)
        return when {
            // camY is compared against model heights: above 24 the head is nearest and draws last,
            // below 12 the legs draw last.
            camY > 24f -> legs + arms + head
            camY > 12f -> head + legs + arms
            else -> head + arms + legs
        }
    }

    /** Face visibility (cuboid idx, face idx within cuboid). */
    fun isVisible(cuboid: Int, face: Int): Boolean = faceVisible[faceBase[cuboid] + face]

    companion object {
        /** Distance-camera distance. */
        const val CAMERA = 90f

        const val UV_INSET = 0.02f

        private const val FOCUS_DEFAULT = 16f

        // Fixed light direction (raw, not normalised).
        private const val LIGHT_X = -0.35f
        private const val LIGHT_Y = 0.60f
        private const val LIGHT_Z = 0.72f

        /** Camera x beyond which the body is drawn between the arms. */
        private const val ORDER_THRESHOLD = 4f
    }
}
