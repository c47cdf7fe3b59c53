/*
 * Runs a loopback TCP server that keeps one client per start: the accept loop can require a first
 * "auth.hello" line carrying the token before a connection is kept. The read loop then turns each
 * bounded line into an IpcRequest and queues it on a channel. A child coroutine drains that
 * channel through the handler and writes any response back through send. When reading ends or
 * fails, the finally block stops the server, waits briefly for queued work, reports the disconnect
 * to the handler and cancels the scope.
 */
package ru.torrazo.launcher.anticheat

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json

/**
 * Loopback IPC server that accepts a single (optionally token-authenticated) client and
 * passes its line-delimited JSON requests to the handler.
 */
class LocalIpcServer(
    private val handler: AnticheatMessageHandler,
    private val port: Int = DEFAULT_PORT,
    private val authToken: String? = null
) {
    companion object {
        const val DEFAULT_PORT = 47521
    }

    /**
     * Uses the IO dispatcher because accept and read block their thread for as long as a session
     * lasts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("IpcServer"))
    /**
     * Once 100 requests are waiting, a new one evicts the oldest instead of suspending the reader,
     * so trySend fails only after the channel is closed.
     */
    private val inbound = Channel<IpcRequest>(capacity = 100, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * These fields are written by the server coroutine and read by send, stop and isConnected from
     * other threads.
     */
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var clientSocket: Socket? = null
    @Volatile private var writer: PrintWriter? = null
    @Volatile private var running = false

    /** Completes once the server socket is bound (or definitively failed). */
    private val ready: CompletableDeferred<Boolean> = CompletableDeferred()

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    internal suspend fun awaitReady(): Boolean = withContext(Dispatchers.IO) {
        // Gives false if the bind has not finished within 2000 ms or if it failed; the finally
        // block's complete(false) changes nothing after a successful bind.
        withTimeoutOrNull(2000) { ready.await() } ?: false
    }

    fun start() {
        // Calls made while the server is running launch nothing.
        if (running) return
        running = true

        scope.launch {
            var processor: Job? = null
            try {
                // The backlog is 1 and only the loopback address is bound; a bind failure falls to
                // the outer catch, and the finally block then completes ready with false.
                val ss = ServerSocket(port, 1, InetAddress.getLoopbackAddress())
                serverSocket = ss
                ready.complete(true)

                // No accept timeout; only the authentication handshake gets a read deadline,
                // the established session reads without one.
                ss.soTimeout = 0

                var acceptedReader: BufferedReader? = null
                while (running) {
                    val sock = ss.accept().apply { tcpNoDelay = true }
                    val reader = BufferedReader(InputStreamReader(sock.inputStream, StandardCharsets.UTF_8))
                    val writer = PrintWriter(sock.outputStream, true, StandardCharsets.UTF_8)

                    if (authToken != null) {
                        // A client that stays silent for 5 seconds causes a timeout, read here as
                        // null, so its socket is closed and the loop accepts the next connection.
                        sock.soTimeout = 5000
                        val line = try { reader.readBoundedLine() } catch (e: Exception) { null }
                        val req = line?.let { runCatching { json.decodeFromString(IpcRequest.serializer(), it) }.getOrNull() }
                        if (req == null || req.method != "auth.hello" || req.params["token"] != authToken) {
                            try { sock.close() } catch (_: Exception) {}
                            continue
                        }
                        // The acknowledgement echoes the request id and is written before any
                        // other traffic.
                        writer.println(json.encodeToString(IpcResponse.serializer(), IpcResponse(id = req.id, result = "ok")))
                    }
                    // Clears the handshake deadline so an idle session is not cut off.
                    sock.soTimeout = 0
                    clientSocket = sock
                    this@LocalIpcServer.writer = writer
                    acceptedReader = reader
                    break
                }

                val socket = clientSocket
                val reader = acceptedReader
                // Covers a stop that came between keeping the client and this point.
                if (!running || socket == null || reader == null) return@launch

                // Started only once a client is kept; it is a child of this coroutine.
                processor = launch { processMessages() }
                try {
                    while (running && !socket.isClosed) {
                        // End of stream ends the session, and a limit exception from
                        // readBoundedLine is caught below, which also ends it.
                        val line = reader.readBoundedLine() ?: break
                        if (line.isBlank()) continue
                        val request = try {
                            json.decodeFromString(IpcRequest.serializer(), line)
                        } catch (e: Exception) {
                            // A line that does not parse is skipped, and the session goes on.
                            continue
                        }
                        inbound.trySend(request)
                    }
                } catch (_: IOException) {
                    // Connection closed while blocked in read.
                }
            } catch (e: Exception) {
                if (running) System.err.println("[IPC] server_state=unavailable")
            } finally {
                ready.complete(false)
                // stop closes inbound, so the processor's loop ends once it has used up the queued
                // requests, and the join below waits for that.
                stop()
                // NonCancellable lets the drain finish before the scope itself is cancelled on the
                // next line.
                withContext(NonCancellable) {
                    // Give the message processor up to two seconds to finish, otherwise cancel it
                    val drained = withTimeoutOrNull(2_000) { processor?.join(); true } ?: false
                    if (!drained) {
                        processor?.cancel()
                        System.err.println("[IPC] final_drain=timed_out")
                    }
                    // Runs whether the drain finished or timed out, so violations are saved and reported.
                    handler.onGameDisconnected()
                }
                scope.cancel()
            }
        }
    }

    private val maxLineLength = 16 * 1024
    private val maxJsonDepth = 32

    /**
     * Reads one character at a time up to '\n'. It tracks string state so that brackets inside
     * quotes are not counted: {"a":"[["} reaches depth 1, not 3.
     */
    private fun BufferedReader.readBoundedLine(): String? {
        val line = StringBuilder()
        var quoted = false
        var escaped = false
        var depth = 0
        while (true) {
            val value = read()
            // At end of stream, pending characters are returned; with none pending the result is
            // null.
            if (value < 0) return line.takeIf { it.isNotEmpty() }?.toString()
            val character = value.toChar()
            if (character == '\n') return line.toString()
            // The check runs before append, so 16384 characters are kept and the 16385th one
            // before a newline throws.
            if (line.length >= maxLineLength) throw IOException("ipc_line_limit")
            line.append(character)
            if (quoted) {
                when {
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> quoted = false
                }
                continue
            }
            when (character) {
                '"' -> quoted = true
                '[', '{' -> if (++depth > maxJsonDepth) throw IOException("ipc_depth_limit")
                ']', '}' -> depth--
            }
        }
    }

    fun stop() {
        running = false
        // After this, the reader's trySend fails silently and the processor's for loop ends.
        inbound.close()
        try { clientSocket?.close() } catch (_: Exception) {}
        try { serverSocket?.close() } catch (_: Exception) {}
        // Drop the references so later sends become no-ops.
        clientSocket = null
        serverSocket = null
        writer = null
    }

    fun send(response: IpcResponse) {
        try {
            // The writer is null before a client is kept and after stop, making the call a no-op;
            // PrintWriter itself does not throw on write errors.
            writer?.println(json.encodeToString(IpcResponse.serializer(), response))
        } catch (_: Exception) {
            // Serialization or IO failures are dropped without closing the channel.
        }
    }

    /**
     * Handles requests one at a time in arrival order, passing this server so the handler can
     * send; a handler exception is logged and the loop continues.
     */
    private suspend fun processMessages() {
        for (request in inbound) {
            try {
                val response = handler.handle(request, this)
                if (response != null) send(response)
            } catch (e: Exception) {
                System.err.println("[IPC] handler_state=unavailable")
            }
        }
    }

    /**
     * Gives true only after a client is kept and before stop clears the reference.
     */
    fun isConnected(): Boolean = clientSocket?.isConnected == true && running
}
