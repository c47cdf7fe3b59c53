package ru.torrazo.client.protocol

import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9139

/**
 * Server → Client handshake reply.
 *
 * Same channel `altera:hello`, opposite direction. Body is UTF-8 JSON:
 *
 * ```
 * { "v": 1, "features": [ ... ], "msg": "" }
 * ```
 *
 * `v` is the server's protocol version; `features` enumerates server-side
 * capabilities; `msg` is an optional human-readable notice. The client only
 * receives WELCOME; `encode` is provided for symmetry.
 */
class WelcomePayload(val json: String) : class_8710 {

    override fun method_56479(): class_8710.class_9154<out class_8710> = TYPE

    companion object {
        val TYPE: class_8710.class_9154<WelcomePayload> =
            class_8710.class_9154(class_2960.method_60655("altera", "hello"))

        val CODEC: class_9139<class_2540, WelcomePayload> =
            object : class_9139<class_2540, WelcomePayload> {
                override fun decode(buf: class_2540): WelcomePayload {
                    // Every readable byte is taken, so an empty body gives an empty string.
                    // onWelcome then fails to parse it and logs it as malformed.
                    val bytes = ByteArray(buf.readableBytes())
                    buf.method_52979(bytes)
                    return WelcomePayload(String(bytes, Charsets.UTF_8))
                }

                override fun encode(buf: class_2540, value: WelcomePayload) {
                    val bytes = value.json.toByteArray(Charsets.UTF_8)
                    buf.method_52983(bytes)
                }
            }
    }
}
