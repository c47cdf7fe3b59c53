package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.max
import ru.torrazo.launcher.mod.ModManager
import ru.torrazo.launcher.mod.ModMetadata

/**
 * Кэш «имя мода + иконка + версия» для плиток модов (Grid-карточки).
 * Имя/иконка/версия берутся из метаданных самого файла ([ModMetadata]).
 * Карточки кэшируются по sha512 файла, сами хэши — по пути, размеру и времени изменения.
 * Всё хранится только в памяти текущего процесса, ничего персистентного.
 */
object ModInfoCache {
    /** Максимальный размер стороны иконки в пикселях, см. [decodeIcon]. */
    private const val ICON_PX = 64

    /**
     * Keyed by fingerprint, so a change in size or modification time produces a new key. Entries
     * under the old key are never removed here.
     */
    private val hashes = ConcurrentHashMap<String, String>()
    private val cards = ConcurrentHashMap<String, ModCard>()
    private val EMPTY = ModCard(null, null, null)

    fun hashOf(file: Path): String {
        val key = fingerprint(file)
        // This is not atomic. Two threads may both compute the hash of the same file, and the last
        // write wins. Both get the same value for unchanged content.
        return hashes[key] ?: ModManager.sha512(file).also { hashes[key] = it }
    }

    fun card(file: Path): ModCard {
        // Any failure, such as a missing or unreadable file, returns EMPTY without caching it, so
        // the next call retries.
        val hash = runCatching { hashOf(file) }.getOrNull() ?: return EMPTY
        // Keyed by content hash, so identical files at different paths share one card. A card
        // whose fields are all null is cached too.
        return cards.getOrPut(hash) {
            val info = ModMetadata.read(file)
            ModCard(
                name = info?.name,
                version = info?.version,
                icon = info?.icon?.let { decodeIcon(it) },
            )
        }
    }

    /** Ключ кэша хэшей: абсолютный путь, размер и время изменения файла. */
    private fun fingerprint(file: Path): String =
        "${file.toAbsolutePath()}|${Files.size(file)}|${Files.getLastModifiedTime(file).toMillis()}"

    /**
     * Уменьшаем иконку сразу на декоде, к [ICON_PX] по бОльшей стороне.
     *
     * Если иконка уже ≤ [ICON_PX] — берём как есть, без масштабирования.
     * При ошибке декодирования возвращает null.
     */
    private fun decodeIcon(bytes: ByteArray): ImageBitmap? = runCatching {
        val src = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
        if (src.width <= ICON_PX && src.height <= ICON_PX) {
            return src.toComposeImageBitmap()
        }
        // Example: 256x128 gives a scale of 0.25, so the result is 64x32.
        val scale = ICON_PX.toDouble() / max(src.width, src.height).toDouble()
        // Keeps extreme aspect ratios valid. For 1000x10, the scale is 0.064, so the height would
        // be 0.64, truncate to 0, and become 1.
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        try {
            g.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR,
            )
            g.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY,
            )
            g.drawImage(src, 0, 0, w, h, null)
        } finally {
            // Placed in finally so the graphics context is released even if drawing throws.
            g.dispose()
        }
        out.toComposeImageBitmap()
    }.getOrNull()
}
