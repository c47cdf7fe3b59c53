/*
 * Downloads image bytes from a URL, optionally rewritten through the altera.mirror system
 * property, and decodes them with Skia into a Compose ImageBitmap.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.net.URI
import org.jetbrains.skia.Image

// ---------------------------------------------------------------------------
// Async image loader (non-Android, using Skiko/Skia for decoding)
// ---------------------------------------------------------------------------
internal fun loadAsyncImage(url: String): ImageBitmap? {
    return try {
        // -Daltera.mirror: https://HOST/PATH грузится с MIRROR/HOST/PATH, как в HttpEngine.
        val stream = URI(System.getProperty("altera.mirror")?.let { url.replaceFirst("https://", it.trimEnd('/') + "/") } ?: url).toURL().openStream()
        val bytes = stream.readBytes()
        stream.close()
        Image.makeFromEncoded(bytes).toComposeImageBitmap()
    } catch (_: Exception) {
        // Any exception, such as a malformed URL, a network error or undecodable bytes, yields
        // null instead of an image.
        null
    }
}
