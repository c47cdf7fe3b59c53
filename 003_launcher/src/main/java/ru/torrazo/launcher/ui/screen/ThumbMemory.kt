package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.graphics.ImageBitmap
import ru.torrazo.launcher.screenshot.Screenshot

/**
 * In-RAM LRU of decoded grid thumbnails.
 *
 * Keyed by path + mtime + size, so a replaced screenshot is a miss rather
 * than a stale hit. Capped by entries, not bytes.
 */
internal object ThumbMemory {
    private const val MAX = 64

    fun key(s: Screenshot): String = "${s.path}|${s.modifiedAt}|${s.sizeBytes}"

    /**
     * accessOrder = true makes every read refresh recency, so removeEldestEntry drops the least
     * recently used entry once size exceeds 64.
     */
    private val map = object : LinkedHashMap<String, ImageBitmap>(MAX, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > MAX
    }

    /**
     * Synchronized even for reads, because a get on an access-ordered map reorders it.
     */
    @Synchronized fun get(key: String): ImageBitmap? = map[key]
    @Synchronized fun put(key: String, img: ImageBitmap) { map[key] = img }
}
