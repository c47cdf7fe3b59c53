package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.TestServer

/** Polls [done] with a generous bound, for work the view models run on their own IO scopes. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun json(text: String) = TestServer.Reply(200, text.toByteArray(), mapOf("Content-Type" to "application/json"))
