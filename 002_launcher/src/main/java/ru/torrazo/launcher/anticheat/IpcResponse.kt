/*
 * Models one JSON-RPC message that may carry either a method call with params, or a result or
 * error.
 */
package ru.torrazo.launcher.anticheat

import kotlinx.serialization.Serializable

/**
 * Missing JSON fields decode to these defaults, so partial messages still parse.
 */
@Serializable
data class IpcResponse(
    val jsonrpc: String = "2.0",
    val id: Int? = null,
    val method: String? = null,
    val result: String? = null,
    val params: Map<String, String> = emptyMap(),
    val error: IpcError? = null,
)
