package ru.torrazo.client.protocol

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.loader.api.FabricLoader
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Handshake: announce the client on join and adopt server features from WELCOME.
 *
 * Sends `altera:hello` as soon as the play connection is up (with zero
 * capabilities from the client side). If the server answers with a WELCOME,
 * its protocol version and feature list are recorded in [negotiatedFeatures].
 *
 * Sending is gated on [ClientPlayNetworking.canSend], so a server that never
 * registered `altera:hello` is never sent anything.
 */
object HelloClient {
    private val LOGGER: Logger = LoggerFactory.getLogger("altera-client/hello")
    private val GSON = Gson()

    /** Protocol version this client speaks. */
    const val PROTOCOL_VERSION = 1

    // Capabilities the client offers; currently none.
    private val CAPABILITIES: List<String> = emptyList()

    /** Features confirmed by the server after WELCOME (empty until then). */
    @Volatile var negotiatedFeatures: Set<String> = emptySet()
        private set

    /**
     * Zero lets the first HELLO after connecting pass the 5 s throttle.
     */
    @Volatile private var lastSentAtMs = 0L

    fun init() {
        // Adopt features whenever the server welcomes us.
        ClientPlayNetworking.registerGlobalReceiver(WelcomePayload.TYPE) { payload, _ ->
            onWelcome(payload.json)
        }

        // HELLO is tried both on join and on channel registration, since the server may advertise
        // altera:hello after join. canSend gates each attempt.
        ClientPlayConnectionEvents.JOIN.register(ClientPlayConnectionEvents.Join { _, _, client ->
            client.execute { trySendHello() }
        })

        // Also send HELLO once the server registers the hello channel.
        C2SPlayChannelEvents.REGISTER.register(C2SPlayChannelEvents.Register { _, _, client, channels ->
            // Check if hello channel was registered
            if (channels.any { id -> id == HelloPayload.TYPE.comp_2242() }) {
                client.execute { trySendHello() }
            }
        })

        ClientPlayConnectionEvents.DISCONNECT.register(ClientPlayConnectionEvents.Disconnect { _, _ ->
            negotiatedFeatures = emptySet()
            // Reset so the next server gets its HELLO at once and starts with no features.
            lastSentAtMs = 0L
        })
    }

    private fun trySendHello() {
        try {
            if (!ClientPlayNetworking.canSend(HelloPayload.TYPE)) return
            val now = System.currentTimeMillis()
            // Join and channel registration can both fire, so a second attempt within 5,000 ms is
            // dropped. For example, a send at t=1,000 blocks further sends until t=6,000.
            if (now - lastSentAtMs < 5_000) return
            // Stamped before sending, so a send that throws still blocks retries for 5 s.
            lastSentAtMs = now
            val hello = JsonObject().apply {
                addProperty("v", PROTOCOL_VERSION)
                addProperty("mod", modVersion())
                add("caps", GSON.toJsonTree(CAPABILITIES))
            }
            ClientPlayNetworking.send(HelloPayload(GSON.toJson(hello)))
            LOGGER.info("HELLO sent (protocol v$PROTOCOL_VERSION)")
        } catch (e: Throwable) {
            // Handshake must never break gameplay — worst case we stay vanilla.
            LOGGER.warn("failed to send HELLO — playing vanilla", e)
        }
    }

    private fun onWelcome(json: String) {
        try {
            val obj = JsonParser.parseString(json).asJsonObject
            // A WELCOME without "v" is ignored entirely and leaves earlier features untouched.
            val serverVersion = obj.get("v")?.asInt ?: return
            // Non-string entries are dropped, and a missing array gives an empty set. A non-array
            // "features" value throws and is caught below.
            negotiatedFeatures = obj.getAsJsonArray("features")
                ?.mapNotNull { runCatching { it.asString }.getOrNull() }
                ?.toSet() ?: emptySet()
            LOGGER.info("WELCOME: server protocol v$serverVersion, features=$negotiatedFeatures")
            // "msg" is optional; a null or blank value is not logged.
            obj.get("msg")?.takeIf { !it.isJsonNull }?.asString
                ?.takeIf { it.isNotBlank() }
                ?.let { LOGGER.info("server message: $it") }
        } catch (e: Throwable) {
            LOGGER.warn("malformed WELCOME ignored", e)
        }
    }

    /**
     * Falls back to "unknown" when no container with this id is loaded.
     */
    private fun modVersion(): String =
        FabricLoader.getInstance().getModContainer("altera-client")
            .map { it.metadata.version.friendlyString }.orElse("unknown")
}
