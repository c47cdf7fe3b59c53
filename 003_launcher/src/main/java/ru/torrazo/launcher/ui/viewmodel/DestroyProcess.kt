/*
 * Asks the process to stop, then forces termination after five seconds.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.util.concurrent.TimeUnit

internal fun Process.destroyProcess() {
    destroy()
    if (!waitFor(5, TimeUnit.SECONDS)) destroyForcibly()
}
