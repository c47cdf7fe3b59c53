package ru.torrazo.client.auth

import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9139

/**
 * Client → Server plugin message carrying the one-time join ticket.
 *
 * Channel `altera:auth`. Payload body is the raw ticket UTF-8 bytes, no length
 * prefix (the channel already frames it).
 *
 * Sent only when the server actually registered `altera:auth`.
 */
class AuthTicketPayload(val ticket: String) : class_8710 {

    override fun method_56479(): class_8710.class_9154<out class_8710> = TYPE

    companion object {
        /**
         * The altera:auth id; canSend reports it only once the server has registered the same
         * channel.
         */
        val TYPE: class_8710.class_9154<AuthTicketPayload> =
            class_8710.class_9154(class_2960.method_60655("altera", "auth"))

        val CODEC: class_9139<class_2540, AuthTicketPayload> =
            object : class_9139<class_2540, AuthTicketPayload> {
                override fun decode(buf: class_2540): AuthTicketPayload {
                    // Defined for completeness; this is C2S-only so the client
                    // never decodes it.
                    val bytes = ByteArray(buf.readableBytes())
                    buf.method_52979(bytes)
                    // Every remaining byte is read as the ticket, which matches encode writing no
                    // length prefix.
                    return AuthTicketPayload(String(bytes, Charsets.UTF_8))
                }

                override fun encode(buf: class_2540, value: AuthTicketPayload) {
                    val bytes = value.ticket.toByteArray(Charsets.UTF_8)
                    // Raw bytes only; the end of the frame marks where the ticket stops.
                    buf.method_52983(bytes)
                }
            }
    }
}
