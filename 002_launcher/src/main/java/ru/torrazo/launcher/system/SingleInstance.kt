package ru.torrazo.launcher.system

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.SecureRandom
import java.util.HexFormat

/**
 * Одноэкземплярность. Первый запуск берёт эксклюзивный lock-файл в каталоге [dir]
 * и поднимает фоновый сервер на loopback-адресе со случайным ключом (порт и ключ
 * записываются в файл рядом). Повторный запуск видит занятый lock, отправляет
 * запрос действующему экземпляру и должен завершиться.
 */
class SingleInstance private constructor(
    private val lock: FileLock?,
    private val server: ServerSocket?,
) {
    fun close() {
        runCatching { server?.close() }
        // Both steps are wrapped so a failed server close still releases the lock and closes its
        // channel.
        runCatching { lock?.release(); lock?.channel()?.close() }
    }

    sealed interface Request {
        data object Show : Request
        data class Launch(val instanceId: String) : Request
    }

    companion object {
        private const val LOCK = "launcher.lock"
        private const val PORT = "launcher.port"

        /**
         * Захватить единственность. Возвращает null, если действующий экземпляр уже
         * есть и запрос [request] ему отправлен — вызывающему пора выходить. Иначе
         * поднимает сервер и на каждый присланный запрос вызывает [onRequest].
         * При ошибках возвращает экземпляр без блокировки и сервера.
         */
        fun acquire(dir: Path, request: Request, onRequest: (Request) -> Unit): SingleInstance? {
            val lock = runCatching {
                Files.createDirectories(dir)
                val ch = FileChannel.open(dir.resolve(LOCK), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
                // tryLock throws OverlappingFileLockException when this JVM already holds the
                // lock; that case is treated like a lock held by another process.
                val held = try { ch.tryLock() } catch (e: OverlappingFileLockException) { null }
                // Канал остаётся открытым, пока держится блокировка.
                held ?: run {
                    ch.close(); null
                }
            }.getOrElse { return SingleInstance(null, null) }

            if (lock == null) {
                // Уже запущен — будим его; если не достучались, работаем без блокировки.
                return if (send(dir, request)) null else SingleInstance(null, null)
            }

            // If the server cannot start, the lock is still held, so later launches cannot become
            // primary and their requests fail to arrive.
            val server = runCatching { listen(dir, onRequest) }.getOrNull()
            return SingleInstance(lock, server)
        }

        private fun listen(dir: Path, onRequest: (Request) -> Unit): ServerSocket {
            val server = ServerSocket().apply {
                // Port 0 picks a free port; backlog is 4 pending connections.
                bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4)
            }
            val token = HexFormat.of().formatHex(ByteArray(16).also { SecureRandom().nextBytes(it) })
            // Порт и ключ для клиентов; ключ проверяется в каждом запросе.
            Files.writeString(dir.resolve(PORT), "${server.localPort} $token")
            Thread({
                while (!server.isClosed) {
                    // After close, accept throws, the result is null, and the isClosed check ends
                    // the loop.
                    val socket = runCatching { server.accept() }.getOrNull() ?: continue
                    runCatching {
                        socket.use {
                            // Each client gets 2 s to send its single line, so a silent connection
                            // cannot block the loop for long.
                            it.soTimeout = 2000
                            val line = BufferedReader(
                                InputStreamReader(it.getInputStream(), StandardCharsets.UTF_8),
                            ).readLine()
                            decode(line, token)?.let(onRequest)
                        }
                    }
                }
            }, "single-instance").apply { isDaemon = true }.start()
            return server
        }

        private fun send(dir: Path, request: Request): Boolean =
            runCatching {
                // The expected format is "port token"; a missing token makes fields[1] throw, which
                // turns into false.
                val fields = Files.readString(dir.resolve(PORT)).trim().split(" ", limit = 2)
                val port = fields[0].toInt()
                val token = fields[1]
                Socket().use { s ->
                    s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1500)
                    PrintWriter(OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)
                        .println(encode(request, token))
                }
                true
            }.getOrDefault(false)

        internal fun encode(request: Request, token: String): String = when (request) {
            Request.Show -> "$token show"
            is Request.Launch -> "$token launch ${request.instanceId}"
        }

        internal fun decode(line: String?, token: String): Request? {
            // limit = 3 keeps spaces inside an instance id, e.g. "t launch a b" gives Launch("a
            // b").
            val parts = line?.trim()?.split(" ", limit = 3) ?: return null
            // A line whose first word differs from the current token is dropped, including lines
            // built with a token from an older file.
            if (parts.isEmpty() || parts[0] != token) return null
            return when (parts.getOrNull(1)) {
                "show" -> Request.Show
                "launch" -> parts.getOrNull(2)?.takeIf { it.isNotBlank() }?.let { Request.Launch(it) }
                else -> null
            }
        }
    }
}
