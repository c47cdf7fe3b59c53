/*
 * Unchecked exception carrying the tag and minute limit of a timed-out installer.
 */
package ru.torrazo.launcher.instance

class InstallerTimeoutException(
    val tag: String,
    val timeoutMinutes: Long,
) : RuntimeException("$tag installer timed out after $timeoutMinutes minutes")
