/*
 * Shows the launcher's activity in a local Discord client through DiscordIpc. start and stop only
 * put commands on a queue. One daemon thread, created on demand by ensureWorker, owns the
 * connection and handles the queue in loop. The worker keeps the last Start as the wanted state,
 * connects with handshake when there is no connection, and sends the activity with publish. On
 * queue timeouts it retries the connection or answers pings through drainReplies. A Stop clears
 * the activity and closes the connection, and any I/O failure drops the connection so a later tick
 * reconnects.
 */
package ru.torrazo.launcher.social

import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import ru.torrazo.launcher.config.ConfigStore

object DiscordPresence {

    const val DISCORD_APP_ID = "YOUR_DISCORD_APP_ID"

    private const val DETAILS = "Играет на Altera RPG"
    private const val LOGO_KEY = "https://cdn.discordapp.com/app-icons/YOUR_DISCORD_APP_ID/YOUR_ICON_HASH.png?size=512"

    private const val LOGO_TEXT = "Altera RPG"

    private const val BUTTON_LABEL = "Играть тоже"
    private const val BUTTON_URL = "https://game-server.example/"

    private const val RETRY_MS = 30_000L
    private const val REPLY_TIMEOUT_MS = 3_000L

    private sealed interface Command {
        data class Start(val startedAtMs: Long) : Command
        data object Stop : Command
    }

    private val queue = LinkedBlockingQueue<Command>()

    @Volatile
    private var worker: Thread? = null

    val enabled: Boolean get() = DISCORD_APP_ID.isNotBlank()

    fun start(startedAtMs: Long) {
        if (!enabled) return
        // If reading the config fails, the activity counts as allowed, so presence is shown unless
        // the setting is actually false.
        val allowed = runCatching { ConfigStore.load().discordActivity }.getOrDefault(true)
        if (!allowed) return
        queue.offer(Command.Start(startedAtMs))
        ensureWorker()
    }

    fun stop() {
        if (!enabled) return
        // With no worker there is no connection to clear, so no Stop is queued.
        if (worker == null) return
        queue.offer(Command.Stop)
    }

    /**
     * Synchronized so concurrent start calls leave at most one live worker; a worker whose thread
     * has died is replaced.
     */
    private fun ensureWorker(): Unit = synchronized(this) {
        val current = worker
        if (current != null && current.isAlive) return
        val t = Thread({ loop() }, "discord-presence")
        // As a daemon, the thread does not keep the JVM running on exit.
        t.isDaemon = true
        t.start()
        worker = t
    }

    private fun loop() {
        var transport: DiscordIpc.Transport? = null
        var wanted: Command.Start? = null
        try {
            while (true) {
                // poll gives null after RETRY_MS with no command, and that null still runs through
                // the loop: it retries the connection or drains pending frames.
                val cmd = queue.poll(RETRY_MS, TimeUnit.MILLISECONDS)
                if (cmd == Command.Stop) {
                    wanted = null
                    transport?.let {
                        runCatching {
                            // op 1 = frame; a null activity clears the presence
                            DiscordIpc.send(it, DiscordIpc.OP_FRAME, DiscordIpc.setActivity(pid(), null))
                            DiscordIpc.receive(it, REPLY_TIMEOUT_MS)
                        }
                        runCatching { it.close() }
                    }
                    transport = null
                    continue
                }
                // wanted keeps the last Start, so a timeout tick can reconnect with the same start
                // time; with nothing wanted, ticks do nothing.
                if (cmd is Command.Start) wanted = cmd
                val target = wanted ?: continue

                try {
                    if (transport == null) {
                        val t = handshake()
                        if (t != null) {
                            transport = t
                            publish(t, target)
                        }
                    } else if (cmd is Command.Start) {
                        publish(transport, target)
                    } else {
                        drainReplies(transport)
                    }
                } catch (e: Exception) {
                    runCatching { transport?.close() }
                    transport = null
                }
            }
        } catch (e: Throwable) {
            runCatching { transport?.close() }
            worker = null
        }
    }

    private fun handshake(): DiscordIpc.Transport? {
        val t = DiscordIpc.connect() ?: return null
        return try {
            // op 0 = handshake, Discord answers with a frame (op 1) when ready
            DiscordIpc.send(t, DiscordIpc.OP_HANDSHAKE, DiscordIpc.handshake(DISCORD_APP_ID))
            val ready = DiscordIpc.receive(t, REPLY_TIMEOUT_MS)
            // The connection is kept only if Discord answers with a frame within REPLY_TIMEOUT_MS.
            if (ready == null || ready.op != DiscordIpc.OP_FRAME) {
                t.close(); null
            } else t
        } catch (e: Exception) {
            runCatching { t.close() }
            null
        }
    }

    private fun publish(t: DiscordIpc.Transport, s: Command.Start) {
        val activity = DiscordIpc.Activity(
            DETAILS,
            s.startedAtMs,
            LOGO_KEY,
            LOGO_TEXT,
            BUTTON_LABEL,
            BUTTON_URL,
        )
        DiscordIpc.send(t, DiscordIpc.OP_FRAME, DiscordIpc.setActivity(pid(), activity))
        // The reply is read to take it off the socket; only a close frame is acted on.
        val reply = DiscordIpc.receive(t, REPLY_TIMEOUT_MS)
        // op 2 = close
        if (reply?.op == DiscordIpc.OP_CLOSE) throw java.io.IOException("closed by Discord")
    }

    private fun drainReplies(t: DiscordIpc.Transport) {
        while (true) {
            // Each read waits up to 200 ms, so draining ends once no frame arrives within that
            // time.
            val f = DiscordIpc.receive(t, 200) ?: return
            when (f.op) {
                // close
                DiscordIpc.OP_CLOSE -> throw java.io.IOException("closed by Discord")
                // ping, answered with pong (op 4)
                DiscordIpc.OP_PING -> DiscordIpc.send(t, DiscordIpc.OP_PONG, f.json)
                else -> Unit
            }
        }
    }

    private fun pid(): Long = ProcessHandle.current().pid()
}
