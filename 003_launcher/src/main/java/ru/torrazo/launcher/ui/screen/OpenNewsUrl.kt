/*
 * Opens a news link through the shared openUrl helper.
 */
package ru.torrazo.launcher.ui.screen

private suspend fun openNewsUrl(url: String) = openUrl(url)
