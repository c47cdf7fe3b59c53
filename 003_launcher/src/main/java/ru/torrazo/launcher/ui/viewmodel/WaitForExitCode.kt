/*
 * Returns the process exit code once Process.waitFor sees the process terminate.
 */
package ru.torrazo.launcher.ui.viewmodel

internal suspend fun waitForExitCode(process: Process): Int {
    return process.waitFor()
}
