/*
 * Streams an HTTP response body into a temporary file in 64 KiB chunks, rejecting non-2xx statuses
 * and enforcing a byte cap on both the declared Content-Length and the bytes actually read. The
 * caller's received counter is added to per chunk, and each chunk is reported to the optional
 * monitor and progress callback.
 */
package ru.torrazo.launcher.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readAvailable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.jvm.internal.Ref

suspend fun downloadFileBody(
    response: HttpResponse,
    url: String,
    maxBytes: Long,
    tmp: Path,
    received: Ref.LongRef,
    monitor: DownloadMonitor?,
    transferId: Long?,
    onProgress: ((Long, Long) -> Unit)?,
) {
    if (response.status.value !in 200..299) throw IOException("HTTP ${response.status.value} for $url")
    // A missing or unparsable Content-Length becomes -1, which skips the declared-size check and
    // is reported as the total.
    val total = response.headers["Content-Length"]?.toLongOrNull() ?: -1L
    if (total > maxBytes) throw IOException("Declared size $total exceeds cap $maxBytes bytes: $url")
    var capped = false
    val channel = response.bodyAsChannel()
    Files.newOutputStream(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE).use { out ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = channel.readAvailable(buffer, 0, buffer.size)
            if (read == -1) break
            if (read <= 0) continue
            out.write(buffer, 0, read)
            received.element += read
            // transferId must be non-null whenever a monitor is passed.
            monitor?.update(transferId!!, received.element, total)
            onProgress?.invoke(received.element, total)
            // Checked after writing, so the file may already exceed maxBytes by part of one chunk.
            if (received.element > maxBytes) { capped = true; break }
        }
    }
    if (capped) throw IOException("Download exceeded cap $maxBytes bytes: $url")
}
