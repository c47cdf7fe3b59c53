package ru.torrazo.launcher.skin

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

object SkinPng {
    const val MAX_BYTES = 32768
    const val SIZE = 64

    private val SIGNATURE = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        0x0D, 0x0A, 0x1A, 0x0A,
    )

    sealed interface Check {
        class Ok(val height: Int, val argb: IntArray, val slimGuess: Boolean) : Check
        data class Bad(val reason: String) : Check
    }

    fun readHeader(bytes: ByteArray): Pair<Int, Int>? {
        // 33 bytes is the 8-byte signature plus the IHDR chunk: 4 length, 4 type, 13 data and 4
        // CRC. The CRC itself is not checked.
        if (bytes.size < 33) return null
        if (!bytes.copyOfRange(0, SIGNATURE.size).contentEquals(SIGNATURE)) return null
        // Width and height are read as big-endian values at offsets 16 and 20.
        val length = readInt(bytes, 8)
        val type = String(bytes, 12, 4, Charsets.US_ASCII)
        if (type != "IHDR" || length != 13) return null
        val w = readInt(bytes, 16)
        val h = readInt(bytes, 20)
        return w to h
    }

    fun check(bytes: ByteArray): Check {
        if (bytes.size > MAX_BYTES) {
            return Check.Bad("Файл больше 32 КБ — это не похоже на скин")
        }
        val hdr = readHeader(bytes) ?: return Check.Bad("Это не PNG. Нужен файл скина .png")
        val (w, h) = hdr
        // The size is checked from the header before decoding, so an image of the wrong size is
        // never fully decoded.
        if (w != SIZE || (h != SIZE && h != 32)) {
            return Check.Bad("Скин должен быть $SIZE×$SIZE или $SIZE×32 пикселей, а этот — ${w}×$h")
        }
        val argb = decode(bytes) ?: return Check.Bad("Файл повреждён — картинку не прочитать")
        // The skin is rejected only if every pixel has alpha 0. One pixel with any alpha above 0
        // is enough to pass.
        if (argb.none { ((it ushr 24) and 0xFF) != 0 }) {
            return Check.Bad("Скин полностью прозрачный")
        }
        // The slim guess runs only for 64×64 skins. For 64×32 skins it is always false.
        return Check.Ok(h, argb, slimGuess = h == SIZE && guessSlim(argb))
    }

    fun decode(bytes: ByteArray): IntArray? = try {
        val img = ImageIO.read(ByteArrayInputStream(bytes))
        // The size is checked again after decoding because the header and the decoded image can
        // disagree.
        if (img == null || img.width != SIZE || (img.height != SIZE && img.height != 32))
            null
        else
            img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
    } catch (e: Exception) {
        null
    }

    /**
     * Столбцы 54–55 в зоне правой руки (строки 20–31) у slim-модели не
     * используются: её рука уже. Если там есть хоть один непрозрачный
     * пиксель, модель считается обычной. Это только эвристика.
     */
    fun guessSlim(argb: IntArray): Boolean {
        // 2048 is 64×32. The highest index read is 31×64+55 = 2039, so a 64×32 array is enough.
        if (argb.size < 2048) return false
        for (y in 20 until 32)
            for (x in 54 until 56)
                if (((argb[y * SIZE + x] ushr 24) and 0xFF) != 0) return false
        return true
    }

    /**
     * Приводит скин к раскладке 64×64.
     *
     * У 64×32 скина верхняя половина переносится как есть, а левые нога и
     * рука в нижней половине заполняются зеркальными копиями граней правых.
     */
    fun normalize(argb: IntArray, height: Int): IntArray {
        val out = IntArray(SIZE * SIZE)
        val legacy = height == 32
        // Only `height` rows are copied. For a 64×32 skin, rows 32–63 stay zero until the
        // mirroring fills them.
        System.arraycopy(argb, 0, out, 0, minOf(argb.size, SIZE * height))

        if (legacy) {
            // Каждая строка: исходные x, y, сдвиг по x и y до копии, ширина, высота.
            // Грань копируется с отражением по горизонтали.
            val rects = arrayOf(
                intArrayOf(4, 16, 16, 32, 4, 4),    // верх ноги
                intArrayOf(8, 16, 16, 32, 4, 4),    // низ ноги
                intArrayOf(0, 20, 24, 32, 4, 12),   // внешний бок ноги
                intArrayOf(4, 20, 16, 32, 4, 12),   // перед ноги
                intArrayOf(8, 20, 8, 32, 4, 12),    // внутренний бок ноги
                intArrayOf(12, 20, 16, 32, 4, 12),  // зад ноги
                intArrayOf(44, 16, -8, 32, 4, 4),   // верх руки
                intArrayOf(48, 16, -8, 32, 4, 4),   // низ руки
                intArrayOf(40, 20, 0, 32, 4, 12),   // внешний бок руки
                intArrayOf(44, 20, -8, 32, 4, 12),  // перед руки
                intArrayOf(48, 20, -16, 32, 4, 12), // внутренний бок руки
                intArrayOf(52, 20, -8, 32, 4, 12),  // зад руки
            )
            for (r in rects) {
                val sx = r[0]; val sy = r[1]; val dx = r[2]; val dy = r[3]
                val w = r[4]; val h = r[5]
                for (y in 0 until h)
                    for (x in 0 until w)
                        // The x index is reversed within the face. For the leg top (sx 4, dx 16, w
                        // 4), source column 4 goes to column 23 and column 7 goes to column 20.
                        out[(sy + dy + y) * SIZE + (sx + dx + w - 1 - x)] =
                            out[(sy + y) * SIZE + (sx + x)]
            }
            // This runs only on 64×32 skins, over the overlay area x 32–63, y 0–31. It returns at
            // the first pixel with alpha below 128.
            notchTransparencyHack(out, 32, 0, SIZE, 32)
        }

        // Области базового слоя делаются полностью непрозрачными.
        setNoAlpha(out, 0, 0, 32, 16)
        setNoAlpha(out, 0, 16, SIZE, 32)
        setNoAlpha(out, 16, 48, 48, SIZE)
        return out
    }

    private fun setNoAlpha(px: IntArray, x0: Int, y0: Int, x1: Int, y1: Int) {
        for (y in y0 until y1) for (x in x0 until x1)
            // -0x1000000 is 0xFF000000 as an Int. It sets alpha to 255 and keeps RGB.
            px[y * SIZE + x] = px[y * SIZE + x] or -0x1000000
    }

    // Если область целиком непрозрачна, она делается полностью прозрачной.
    private fun notchTransparencyHack(px: IntArray, x0: Int, y0: Int, x1: Int, y1: Int) {
        for (y in y0 until y1) for (x in x0 until x1)
            if ((px[y * SIZE + x] ushr 24) < 128) return
        for (y in y0 until y1) for (x in x0 until x1)
            // This clears only the alpha byte and keeps the colour.
            px[y * SIZE + x] = px[y * SIZE + x] and 0xFFFFFF
    }

    private fun readInt(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xFF) shl 24) or
            ((b[at + 1].toInt() and 0xFF) shl 16) or
            ((b[at + 2].toInt() and 0xFF) shl 8) or
            (b[at + 3].toInt() and 0xFF)
}
