package ru.torrazo.client.auth

import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.class_310
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Auth-bridge: read a one-time login ticket and present it to the Altera server.
 *
 * The ticket is handed over as a file whose path is passed via the
 * `altera.authTicketFile` system property. When the user joins an Altera
 * server, the ticket is sent in an `altera:auth` plugin message. If the server
 * does not advertise that channel, nothing is sent and the user falls back to
 * `/login`.
 */
object AuthBridgeClient {
    private val LOGGER: Logger = LoggerFactory.getLogger("altera-client/auth")

    private const val TICKET_FILE_PROP = "altera.authTicketFile"
    // Override: always present a ticket regardless of the connected host.
    private const val FORCE_SEND_PROP = "altera.authForceSend"

    @Volatile private var ticket: String? = null

    fun init() {
        ticket = readTicket()
        if (ticket == null) {
            LOGGER.info("no join ticket present — auth bridge idle (manual /login fallback)")
        } else {
            LOGGER.info("join ticket loaded — will present it on Altera join")
        }

        ClientPlayConnectionEvents.JOIN.register(
            ClientPlayConnectionEvents.Join { _, _, client ->
                val t = ticket ?: return@Join
                if (!isAlteraServer(client)) return@Join
                client.execute { sendTicket(t) }
            },
        )
    }

    private fun sendTicket(t: String) {
        try {
            // A server that never registered altera:auth yields false here,
            // so the feature is skipped and the session stays vanilla.
            if (!ClientPlayNetworking.canSend(AuthTicketPayload.TYPE)) {
                LOGGER.info("server did not advertise altera:auth — skipping (fallback to /login)")
                return
            }
            ClientPlayNetworking.send(AuthTicketPayload(t))
            LOGGER.info("join ticket presented to server")
            // A ticket is one-time: use it once, then drop it.
            ticket = null
        } catch (e: Throwable) {
            // Never let auth break gameplay — worst case the user runs /login.
            LOGGER.warn("failed to present join ticket — fallback to /login", e)
        }
    }

    /**
     * True when the connected server address looks like an Altera server, or
     * when FORCE_SEND is set.
     */
    private fun isAlteraServer(client: class_310): Boolean {
        if (System.getProperty(FORCE_SEND_PROP) == "1") return true
        val address = client.method_1558()?.field_3761 ?: return false
        // The host, without its port, must be alterarpg.ru or one of its subdomains.
        val host = address.substringBeforeLast(':').lowercase()
        return host == "alterarpg.ru" || host.endsWith(".alterarpg.ru")
    }

    /** Reads the ticket from the file given via -Daltera.authTicketFile. */
    private fun readTicket(): String? {
        val path = System.getProperty(TICKET_FILE_PROP)?.takeIf { it.isNotBlank() } ?: return null
        return try {
            val file = Path.of(path)
            if (!Files.exists(file)) return null
            val value = Files.readString(file).trim()
            // One-time: consume the file so the ticket is not reused; a failed delete is ignored.
            runCatching { Files.deleteIfExists(file) }
            value.ifBlank { null }
        } catch (e: Throwable) {
            LOGGER.warn("could not read ticket file", e)
            null
        }
    }
}
