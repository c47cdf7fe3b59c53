/*
 * Serializable JSON-RPC 2.0 request; a null id makes it a notification, and params defaults to
 * empty.
 */
package ru.torrazo.launcher.anticheat

import kotlinx.serialization.Serializable

@Serializable
data class IpcRequest(
    val jsonrpc: String = "2.0",
    val id: Int? = null,
    val method: String,
    val params: Map<String, String> = emptyMap(),
)
