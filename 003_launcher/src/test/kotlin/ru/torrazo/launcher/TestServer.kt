/*
 * Runs a loopback HTTP server that records every request and answers from handlers registered by
 * route key. Each request becomes a Call appended to calls. The server then invokes the handler
 * for that method and raw path, or sends a JSON 404 if none is registered. Constructing an
 * instance starts it and points altera.mirror at it, and close clears that property again. Only
 * one live instance at a time owns the mirror.
 */
package ru.torrazo.launcher

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A loopback HTTP server for tests, reached through `altera.mirror`: the launcher's request for
 * `https://HOST/PATH?Q` arrives here as `/HOST/PATH?Q`. Routes are keyed "METHOD /HOST/PATH".
 */
class TestServer : AutoCloseable {
    class Call(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: ByteArray) {
        val text get() = body.decodeToString()
    }

    class Reply(val status: Int = 200, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

    val calls = CopyOnWriteArrayList<Call>()
    /**
     * Thread-safe collections are used because handlers run on the server's threads while the test
     * reads and registers from its own thread.
     */
    private val routes = ConcurrentHashMap<String, (Call) -> Reply>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val call = Call(
                ex.requestMethod, ex.requestURI.rawPath, ex.requestURI.rawQuery,
                ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") },
                ex.requestBody.readBytes(),
            )
            calls += call
            // The query is not part of the key, so a route matches any query string. A request
            // with no route is still recorded in calls.
            val reply = routes["${call.method} ${call.path}"]?.invoke(call) ?: Reply(404, "{\"error\":\"not found\"}".toByteArray())
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            // A length of -1 tells HttpServer there is no response body, whereas 0 would mean a
            // chunked body.
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        }
        server.start()
        System.setProperty("altera.mirror", url)
    }

    fun route(key: String, handler: (Call) -> Reply) = apply { routes[key] = handler }

    /**
     * text is invoked on every request, so a test can change the reply by updating a variable the
     * lambda captures.
     */
    fun json(key: String, status: Int = 200, text: () -> String) =
        route(key) { Reply(status, text().toByteArray(), mapOf("Content-Type" to "application/json")) }

    override fun close() {
        System.clearProperty("altera.mirror")
        server.stop(0)
    }
}
