/*
 * Checks HttpEngine.downloadFile through the mirror. On success it verifies the bytes, the
 * forwarded query and the progress reports. On an error status it verifies that an IOException is
 * thrown and no file is left behind.
 */
package ru.torrazo.launcher.api

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.TestServer
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class HttpEngineTest {
    @TempDir lateinit var dir: Path

    @Test fun `downloadFile goes through the mirror and reports progress beside a DownloadMonitor`() = TestServer().use { srv ->
        srv.route("GET /files.example/a.bin") { TestServer.Reply(200, ByteArray(100_000) { it.toByte() }) }
        val seen = mutableListOf<Long>()
        // The DownloadMonitor sits in the coroutine context around the call.
        val n = runBlocking {
            withContext(DownloadMonitor()) { HttpEngine.downloadFile("https://files.example/a.bin?v=1", dir.resolve("a.bin")) { got, _ -> seen += got } }
        }
        assertEquals(100_000, n)
        assertArrayEquals(ByteArray(100_000) { it.toByte() }, Files.readAllBytes(dir.resolve("a.bin")))
        assertEquals("v=1", srv.calls.single().query)
        // The last progress report must equal the full 100_000 bytes.
        assertEquals(100_000L, seen.last())
    }

    @Test fun `an error status fails the download and leaves no file`() = TestServer().use {
        // Nothing is routed, so the server answers 404, and the directory must stay empty with no
        // partial file.
        assertThrows<IOException> { runBlocking { HttpEngine.downloadFile("https://files.example/missing", dir.resolve("m")) } }
        assertEquals(0, Files.list(dir).count())
    }
}
