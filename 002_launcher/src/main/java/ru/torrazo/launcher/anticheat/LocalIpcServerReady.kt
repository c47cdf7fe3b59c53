/*
 * Awaits the server's ready value and returns its Boolean result to the suspending caller.
 */
package ru.torrazo.launcher.anticheat

internal suspend fun LocalIpcServer.awaitReadySignal(): Boolean = ready.await()
