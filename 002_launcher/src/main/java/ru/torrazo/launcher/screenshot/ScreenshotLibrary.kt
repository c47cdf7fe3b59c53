package ru.torrazo.launcher.screenshot

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Charsets
import ru.torrazo.launcher.instance.InstanceRegistryManager

/**
 * Library of in-game screenshots for the Screenshots screen.
 *
 * Screenshots are read from each registered instance's `screenshots` directory
 * (see [InstanceRegistryManager.getGameDir]).
 *
 * Thumbnails/previews are decoded with `ImageReadParam.setSourceSubsampling` so a large PNG is
 * decoded at low resolution instead of being loaded in full and then downscaled. A small
 * on-disk cache of JPEG thumbnails avoids re-decoding the library on every list rebuild.
 */
object ScreenshotLibrary {

    private val EXTENSIONS = setOf("png", "jpg", "jpeg")

    /** Cached thumbnail count cap; the oldest files are pruned when exceeded. */
    private const val CACHE_MAX_FILES = 600

    /** Default on-disk cache dir for thumbnails: `cache/screenshots` next to the shared dir. */
    val defaultCacheDir: Path by lazy {
        InstanceRegistryManager.sharedDir.resolveSibling("cache").resolve("screenshots")
    }

    /** Resolves the per-instance screenshot directories from the local registry. */
    fun sourcesFromRegistry(): List<ScreenshotSource> = runCatching {
        InstanceRegistryManager.load().instances.map {
            ScreenshotSource(it.id, it.name, InstanceRegistryManager.getGameDir(it).resolve("screenshots"))
        }
    }.getOrDefault(emptyList())

    /**
     * Enumerates image files across all [sources], newest first. Per-directory errors
     * (missing/unreadable folder, broken attributes) are swallowed so one bad instance never
     * breaks the whole library scan.
     */
    fun scan(sources: List<ScreenshotSource>): List<Screenshot> =
        sources.flatMap { src ->
            if (!src.dir.isDirectory()) {
                emptyList()
            } else {
                runCatching {
                    // The stream is closed by use. One unreadable file aborts only this
                    // directory's listing, which then becomes empty.
                    Files.list(src.dir).use { stream ->
                        stream.filter { p ->
                            p.isRegularFile() &&
                                p.fileName.toString().substringAfterLast('.', "")
                                    .lowercase(Locale.ROOT) in EXTENSIONS
                        }.map { p ->
                            val attrs = Files.readAttributes(p, BasicFileAttributes::class.java)
                            Screenshot(
                                path = p,
                                instanceId = src.instanceId,
                                instanceName = src.instanceName,
                                modifiedAt = attrs.lastModifiedTime().toMillis(),
                                sizeBytes = attrs.size()
                            )
                        }.toList()
                    }
                }.getOrDefault(emptyList())
            }
        }.sortedWith(compareByDescending<Screenshot> { it.modifiedAt }.thenByDescending { it.path.fileName.toString() })

    /**
     * Decodes [path] scaled down to fit within [maxW]x[maxH], using source subsampling so a large
     * file is read at low resolution (avoids decoding full resolution then downscaling).
     * Returns null on failure (caller shows a placeholder). Runs synchronously — call off EDT.
     */
    fun readScaled(path: Path, maxW: Int, maxH: Int): BufferedImage? = runCatching {
        ImageIO.createImageInputStream(path.toFile())?.use { input ->
            val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return null
            try {
                // Seek-forward-only and ignore-metadata let the reader skip buffering and metadata
                // parsing. Only image 0 is read afterwards.
                reader.setInput(input, true, true)
                val w = reader.getWidth(0)
                val h = reader.getHeight(0)
                // Scale is capped at 1.0 so small images are never enlarged. The smaller of the
                // two ratios wins so both sides fit inside the box.
                val scale = min(1.0, min(maxW.toDouble() / w, maxH.toDouble() / h))
                // Subsampling by an integer step keeps every step-th pixel. Halving the inverse
                // scale leaves the decode at about twice the target size so the bilinear resize
                // still has detail. Example: a 3840x2160 shot into 320x180 gives scale 1/12, step
                // 6, a 640x360 decode, then a resize to 320x180. Images already within bounds get
                // scale 1 and step 1.
                val step = max(1, (1.0 / scale / 2).toInt())  // decode at about twice the target size, then resize
                val param = reader.defaultReadParam
                param.setSourceSubsampling(step, step, 0, 0)
                val raw = reader.read(0, param)
                // Target size comes from the full-resolution dimensions, not the subsampled raw
                // image. max(1, ...) keeps extreme aspect ratios from producing a zero-sized
                // image, which BufferedImage rejects.
                val tw = max(1, (w * scale).toInt())
                val th = max(1, (h * scale).toInt())
                // The decoded image is returned as is only when it already has the target size and
                // is TYPE_INT_RGB. Every other result goes through resize, so callers always get
                // an opaque RGB image.
                if (raw.width == tw && raw.height == th && raw.type == BufferedImage.TYPE_INT_RGB) raw
                else resize(raw, tw, th)
            } finally {
                // Readers hold native or stream state, so dispose runs even when decoding throws.
                reader.dispose()
            }
        }
    }.getOrNull()

    /** Decodes [path] at full resolution for the fullscreen viewer. Runs synchronously — call off EDT. */
    fun readFull(path: Path): BufferedImage? = runCatching {
        val img = ImageIO.read(path.toFile()) ?: return null
        // Non-RGB images, such as ones with alpha or indexed colour, are redrawn at the same size
        // into TYPE_INT_RGB. Alpha is dropped in the process.
        if (img.type == BufferedImage.TYPE_INT_RGB) img else resize(img, img.width, img.height)
    }.getOrNull()

    /**
     * Returns a thumbnail for [shot] bounded to [maxW]x[maxH], reading/writing an on-disk JPEG
     * cache in [cacheDir]. Falls back to a scaled decode of the original. Runs synchronously —
     * call off EDT.
     */
    fun thumbnail(
        shot: Screenshot,
        maxW: Int,
        maxH: Int,
        cacheDir: Path = defaultCacheDir
    ): BufferedImage? {
        // The key includes modification time and size, so an edited or replaced screenshot misses
        // the old entry rather than reusing it. Stale entries are left for pruneCache.
        val cached = cacheDir.resolve(cacheKey(shot, maxW, maxH) + ".jpg")
        if (cached.isRegularFile()) {
            // An unreadable or corrupt cache file falls through to a fresh decode, which then
            // overwrites it.
            val img = runCatching { ImageIO.read(cached.toFile()) }.getOrNull()
            if (img != null) return img
        }
        val img = readScaled(shot.path, maxW, maxH) ?: return null
        runCatching {
            cacheDir.createDirectories()
            // Write to a temp file first, then move it into place.
            val tmp = Files.createTempFile(cacheDir, "thumb", ".tmp")
            writeJpeg(img, tmp)
            // The temp file is in the same directory as the target, so readers never see a
            // half-written JPEG. A failed write is swallowed, and the thumbnail is still returned
            // uncached.
            Files.move(tmp, cached, StandardCopyOption.REPLACE_EXISTING)
        }
        return img
    }

    /** Deletes oldest cached thumbnails when the cache directory exceeds [maxFiles]. Off-EDT caller. */
    fun pruneCache(cacheDir: Path = defaultCacheDir, maxFiles: Int = CACHE_MAX_FILES) {
        runCatching {
            if (!cacheDir.isDirectory()) return
            val files = Files.list(cacheDir).use { s -> s.filter { it.isRegularFile() }.toList() }
            if (files.size <= maxFiles) return
            // Pruning goes by file modification time, oldest first. A cache hit does not touch the
            // file, so entries still in use can be removed.
            files.sortedBy { Files.getLastModifiedTime(it).toMillis() }
                .take(files.size - maxFiles)
                .forEach { runCatching { it.deleteIfExists() } }
        }
    }

    /** Stable cache key: path + modifiedAt + size + render size. */
    internal fun cacheKey(shot: Screenshot, maxW: Int, maxH: Int): String {
        val raw = "${shot.path.toAbsolutePath()}|${shot.modifiedAt}|${shot.sizeBytes}|${maxW}x$maxH"
        // SHA-1 only spreads the raw key into a fixed-length, filename-safe hex name. Its result
        // is always 40 characters.
        val bytes = MessageDigest.getInstance("SHA-1").digest(raw.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun resize(src: BufferedImage, w: Int, h: Int): BufferedImage {
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(src, 0, 0, w, h, null)
        } finally {
            g.dispose()
        }
        return out
    }

    private fun writeJpeg(img: BufferedImage, target: Path) {
        // next() throws if no JPEG writer is registered. Inside thumbnail that is caught by
        // runCatching.
        val writer = ImageIO.getImageWritersByFormatName("jpg").next()
        try {
            ImageIO.createImageOutputStream(target.toFile()).use { out ->
                writer.output = out
                val param = writer.defaultWriteParam
                // EXPLICIT mode is required before compressionQuality can be set.
                param.compressionMode = javax.imageio.ImageWriteParam.MODE_EXPLICIT
                param.compressionQuality = 0.86f
                writer.write(null, javax.imageio.IIOImage(img, null, null), param)
            }
        } finally {
            writer.dispose()
        }
    }
}
