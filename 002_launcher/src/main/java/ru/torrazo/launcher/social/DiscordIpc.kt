package ru.torrazo.launcher.social

import java.io.Closeable
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Клиент Discord IPC.
 *
 * Протокол Discord RPC:
 *  пакет = [opcode:int32 LE][length:int32 LE][payload:UTF-8 JSON]
 *  опкоды: HANDSHAKE=0, FRAME=1, CLOSE=2, PING=3, PONG=4.
 *
 * Транспорт: на Windows — именованный канал `\\?\pipe\discord-ipc-N`, открытый как
 * RandomAccessFile в режиме "rw"; на остальных ОС — unix-сокет `discord-ipc-N` в одной из
 * директорий [unixSocketDirs]. Если ни один канал открыть не вышло, [connect] отдаёт null.
 */
object DiscordIpc {

    // ── Опкоды Discord RPC ─────────────────────────────────────────────────

    const val OP_HANDSHAKE = 0
    const val OP_FRAME = 1
    const val OP_CLOSE = 2
    const val OP_PING = 3
    const val OP_PONG = 4

    /** Длина заголовка фрейма: 2 × int32 LE = 8 байт. */
    const val HEADER_BYTES = 8

    /** Верхняя граница длины пэйлода (защита от мусорного length в фрейме). */
    const val MAX_PAYLOAD_BYTES = 65_536

    // ── Чистые функции ─────────────────────────────────────────────────────

    /** Пакет [op][len][json]: opcode и length — int32 LE, payload — UTF-8. */
    fun encode(op: Int, json: String): ByteArray {
        val payload = json.toByteArray(Charsets.UTF_8)
        return ByteBuffer
            .allocate(HEADER_BYTES + payload.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(op)
            .putInt(payload.size)
            .put(payload)
            .array()
    }

    /**
     * Распарсить заголовок фрейма. null, если буфер короче [HEADER_BYTES]
     * или length отрицательна / выше [MAX_PAYLOAD_BYTES].
     */
    fun decodeHeader(header: ByteArray): Pair<Int, Int>? {
        if (header.size < HEADER_BYTES) return null
        val buf = ByteBuffer.wrap(header, 0, HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        val op = buf.int
        val len = buf.int
        // Rejecting a negative length or one above 65536 keeps a corrupt header from driving a
        // huge allocation in receive or decode.
        if (len < 0 || len > MAX_PAYLOAD_BYTES) return null
        return op to len
    }

    /** Распарсить полный пакет. null, если данных не хватает на декодирование. */
    fun decode(bytes: ByteArray): Frame? {
        val header = decodeHeader(bytes) ?: return null
        val (op, len) = header
        // Extra bytes after the payload are ignored, so a buffer holding several frames decodes
        // only the first.
        if (bytes.size < HEADER_BYTES + len) return null
        val json = String(bytes, HEADER_BYTES, len, Charsets.UTF_8)
        return Frame(op = op, json = json)
    }

    data class Frame(val op: Int, val json: String)

    /** Handshake-payload: `{"v":1,"client_id":"..."}`. */
    fun handshake(clientId: String): String = buildJsonObject {
        put("v", 1)
        put("client_id", clientId)
    }.toString()

    /**
     * SET_ACTIVITY. [nonce] по умолчанию — случайный UUID.
     * [activity] null — поле activity в args не передаётся.
     */
    fun setActivity(pid: Long, activity: Activity?, nonce: String = UUID.randomUUID().toString()): String =
        buildJsonObject {
            put("cmd", "SET_ACTIVITY")
            put("args", buildJsonObject {
                put("pid", pid)
                // With a null activity the args hold only pid.
                if (activity != null) put("activity", activity.toJson())
            })
            put("nonce", nonce)
        }.toString()

    /** Отправить пакет [op][len][json] в транспорт. */
    fun send(t: Transport, op: Int, json: String) {
        t.write(encode(op, json))
    }

    /**
     * Прочитать один фрейм. null — истёк таймаут; некорректный заголовок — IOException.
     */
    fun receive(t: Transport, timeoutMs: Long): Frame? {
        val header = t.read(HEADER_BYTES, timeoutMs) ?: return null
        val (op, len) = decodeHeader(header) ?: throw IOException("bad frame header")
        // A zero-length frame skips the second read, since a read of zero bytes on the socket
        // would return the empty buffer anyway but this keeps the call count at one. A timeout on
        // the body returns null even though the header was already consumed, so the stream is then
        // out of step with frame boundaries.
        val body = if (len == 0) ByteArray(0) else t.read(len, timeoutMs) ?: return null
        return Frame(op, String(body, Charsets.UTF_8))
    }

    /**
     * Данные активности. [startedAtMs] → `timestamps.start` (мс с эпохи Unix).
     */
    data class Activity(
        val details: String,
        val startedAtMs: Long,
        val largeImage: String,
        val largeText: String,
        val buttonLabel: String,
        val buttonUrl: String,
    ) {
        fun toJson(): JsonObject = buildJsonObject {
            put("details", details)
            put("timestamps", buildJsonObject { put("start", startedAtMs) })
            put("assets", buildJsonObject {
                put("large_image", largeImage)
                put("large_text", largeText)
            })
            put("buttons", buildJsonArray {
                add(buildJsonObject {
                    put("label", buttonLabel)
                    put("url", buttonUrl)
                })
            })
            // Always sent as false.
            put("instance", false)
        }
    }

    // ── Транспорт ──────────────────────────────────────────────────────────

    /** Чтение/запись байтов в канал Discord IPC. */
    interface Transport : Closeable {
        fun write(bytes: ByteArray)
        /** Прочитать РОВНО [n] байт. null — истёк таймаут. */
        fun read(n: Int, timeoutMs: Long): ByteArray?
    }

    /** Перебирает каналы `discord-ipc-0..9` и отдаёт первый открывшийся, иначе null. */
    fun connect(): Transport? {
        val os = System.getProperty("os.name", "").lowercase()
        // Any OS name containing "win" selects the pipe transport; "darwin" would match too.
        val isWindows = "win" in os
        for (i in 0..9) {
            // Any failure to open a channel, including an exception, counts as "not this index"
            // and the search moves on to the next of 0..9.
            val t = runCatching { if (isWindows) WindowsPipe.open(i) else UnixSocket.open(i) }.getOrNull()
            if (t != null) return t
        }
        return null
    }

    // ── Транспорт: Unix-сокет ──────────────────────────────────────────────

    private class UnixSocket(private val ch: SocketChannel) : Transport {
        companion object {
            fun open(i: Int): Transport? {
                for (dir in unixSocketDirs()) {
                    val sock = dir.resolve("discord-ipc-$i")
                    // Checking existence first avoids a connect attempt on paths that are not
                    // there; a file that exists but refuses connection is skipped the same way.
                    if (!Files.exists(sock)) continue
                    val raw = runCatching { SocketChannel.open(UnixDomainSocketAddress.of(sock)) }.getOrNull() ?: continue
                    // The channel stays non-blocking for its whole life, so both write and read
                    // below must loop on zero-byte results instead of relying on the call to wait.
                    raw.configureBlocking(false)   // non-blocking, чтобы read мог вернуть null по таймауту
                    return UnixSocket(raw)
                }
                return null
            }

        }

        override fun write(bytes: ByteArray) {
            var buf = ByteBuffer.wrap(bytes)
            // The write deadline is fixed at 2000 ms and is measured from the start of the call,
            // not from the last progress, so a slow but moving peer can still time out.
            val deadline = System.currentTimeMillis() + 2_000
            while (buf.hasRemaining()) {
                // In non-blocking mode a write may take only part of the buffer or nothing at all;
                // the loop continues from the buffer position until every byte is sent.
                val n = ch.write(buf)
                if (n == 0) {
                    if (System.currentTimeMillis() > deadline) throw IOException("write timeout")
                    Thread.sleep(10)
                }
            }
        }

        override fun read(n: Int, timeoutMs: Long): ByteArray? {
            val buf = ByteBuffer.allocate(n)
            val deadline = System.currentTimeMillis() + timeoutMs
            while (buf.hasRemaining()) {
                val r = ch.read(buf)
                // A negative count means the peer closed the socket; this is an error rather than
                // a timeout, so callers can tell a dead connection from silence.
                if (r < 0) throw IOException("closed")
                if (r == 0) {
                    // Partial data already read is discarded on timeout, so a frame split across
                    // the deadline is lost.
                    if (System.currentTimeMillis() > deadline) return null
                    Thread.sleep(20)
                }
            }
            return buf.array()
        }

        override fun close() = ch.close()
    }

    // ── Транспорт: Windows named pipe через RandomAccessFile "rw" ──────────

    private class WindowsPipe(private val file: java.io.RandomAccessFile) : Transport {
        companion object {
            fun open(i: Int): Transport {
                val name = "\\\\?\\pipe\\discord-ipc-$i"
                return WindowsPipe(java.io.RandomAccessFile(name, "rw"))
            }
        }

        override fun write(bytes: ByteArray) = file.write(bytes)

        override fun read(n: Int, timeoutMs: Long): ByteArray? {
            // Ждём, пока length() покажет не меньше n байт, но не дольше timeoutMs.
            val deadline = System.currentTimeMillis() + timeoutMs
            // The loop waits until length() reports at least n bytes, with a 20 ms poll. readFully
            // then blocks on its own, so the timeout covers only the wait, not the read.
            while (file.length() < n) {
                if (System.currentTimeMillis() > deadline) return null
                Thread.sleep(20)
            }
            val out = ByteArray(n)
            file.readFully(out)
            return out
        }

        override fun close() = file.close()
    }

    /**
     * Кандидаты-директории, где ищется `discord-ipc-N`, в порядке поиска.
     *
     * Корни — XDG_RUNTIME_DIR, TMPDIR, TMP, TEMP, java.io.tmpdir и `/tmp` без пустых и
     * дублей; для каждого корня проверяются он сам, `app/com.discordapp.Discord` и
     * `snap.discord`. Первый существующий файл `discord-ipc-N` и выигрывает.
     */
    internal fun unixSocketDirs(env: Map<String, String> = System.getenv()): List<java.nio.file.Path> {
        val roots = listOf(env["XDG_RUNTIME_DIR"], env["TMPDIR"], env["TMP"], env["TEMP"],
                            System.getProperty("java.io.tmpdir"), "/tmp")
            .filter { !it.isNullOrBlank() }.distinct()
        return roots.flatMap { root ->
            val rp = java.nio.file.Path.of(root)
            // Each root yields three candidates, so six distinct roots give eighteen paths,
            // searched root by root.
            listOf(rp, rp.resolve("app/com.discordapp.Discord"), rp.resolve("snap.discord"))
        }
    }
}
