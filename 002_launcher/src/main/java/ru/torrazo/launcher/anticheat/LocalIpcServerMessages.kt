/*
 * Wraps the server's processMessages call in a module-internal suspending extension, so code
 * elsewhere in the module can run it.
 */
package ru.torrazo.launcher.anticheat

internal suspend fun LocalIpcServer.runProcessMessages() {
    processMessages()
}
