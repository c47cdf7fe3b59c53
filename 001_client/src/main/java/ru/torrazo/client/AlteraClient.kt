package ru.torrazo.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import ru.torrazo.client.auth.AuthBridgeClient
import ru.torrazo.client.auth.AuthTicketPayload
import ru.torrazo.client.protocol.HelloClient
import ru.torrazo.client.protocol.HelloPayload
import ru.torrazo.client.protocol.WelcomePayload

/**
 * Altera Connector entrypoint (client side).
 *
 * Two independent client-half features:
 *
 * 1. Auth-bridge — a one-time ticket is presented to the Altera server via a
 *    client→server plugin channel, so the user is authorized without typing
 *    `/login`.
 *
 * 2. Handshake — on world join send `altera:hello`; a server that speaks the
 *    Altera protocol answers with a WELCOME, which negotiates optional
 *    features. A server without the channel receives nothing and stays vanilla.
 */
class AlteraClient : ClientModInitializer {
    override fun onInitializeClient() {
        LOGGER.info("Altera Client init (auth-bridge + hello handshake)")

        // Register the C2S auth channel
        PayloadTypeRegistry.playC2S()
            .register(AuthTicketPayload.TYPE, AuthTicketPayload.CODEC)

        // The auth type is registered C2S above first, so canSend and send in the bridge can
        // resolve it at join time.
        AuthBridgeClient.init()

        // Register hello channels
        PayloadTypeRegistry.playC2S().register(HelloPayload.TYPE, HelloPayload.CODEC)
        // Uses the same channel id as HelloPayload, in the other direction. It must be registered
        // before HelloClient.init installs its WELCOME receiver.
        PayloadTypeRegistry.playS2C().register(WelcomePayload.TYPE, WelcomePayload.CODEC)

        HelloClient.init()
    }

    /**
     * LOGGER is shared by the entrypoint only; the auth and hello parts each use their own logger
     * name.
     */
    companion object {
        val LOGGER: Logger = LoggerFactory.getLogger("altera-client")
    }
}
