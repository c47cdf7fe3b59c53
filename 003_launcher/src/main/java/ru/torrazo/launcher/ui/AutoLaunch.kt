/*
 * Pairs an instance id with a thread-safe flag, initially false, marking the request used.
 */
package ru.torrazo.launcher.ui

import java.util.concurrent.atomic.AtomicBoolean

/** One-shot żądanie uruchomienia instancji. */
class AutoLaunch(val instanceId: String) {
    internal val consumed = AtomicBoolean(false)
}
