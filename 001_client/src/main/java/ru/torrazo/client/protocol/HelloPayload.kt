package ru.torrazo.client.protocol

import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9139

/**
 * Client → Server handshake message.
 *
 * Channel `altera:hello`. Body is UTF-8 JSON, no length prefix — the channel
 * already frames it:
 *
 * ```
 * { "v": 1, "mod": "<mod version>", "caps": [] }
 * ```
 *
 * `caps` lists client-side capabilities (currently none, so `caps` is empty).
 * Sent only when the server registered `altera:hello` (gated by
 * [ClientPlayNetworking.canSend]).
 */
class HelloPayload(val json: String) : class_8710 {

    override fun method_56479(): class_8710.class_9154<out class_8710> = TYPE

    companion object {
        /**
         * Same id as WelcomePayload.TYPE. The two are told apart only by direction, so each is
         * registered in its own registry.
         */
        val TYPE: class_8710.class_9154<HelloPayload> =
            class_8710.class_9154(class_2960.method_60655("altera", "hello"))

        val CODEC: class_9139<class_2540, HelloPayload> =
            object : class_9139<class_2540, HelloPayload> {
                override fun decode(buf: class_2540): HelloPayload {
                    // Defined for completeness; the client never decodes its own payload.
                    val bytes = ByteArray(buf.readableBytes())
                    buf.method_52979(bytes)
                    // The whole remaining buffer is the JSON text.
                    return HelloPayload(String(bytes, Charsets.UTF_8))
                }

                override fun encode(buf: class_2540, value: HelloPayload) {
                    val bytes = value.json.toByteArray(Charsets.UTF_8)
                    // No length prefix is written; the receiver reads to the end of the frame.
                    buf.method_52983(bytes)
                }
            }
    }
}
