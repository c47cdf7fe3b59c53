/*
 * Passes an announcement link unchanged to openUrl and returns its result.
 */
package ru.torrazo.launcher.ui.screen

internal fun openAnnouncementUrl(url: String) = openUrl(url)
