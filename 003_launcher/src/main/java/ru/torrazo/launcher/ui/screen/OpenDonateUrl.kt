/*
 * Opens the given donate link, or a fixed page when the link is null.
 */
package ru.torrazo.launcher.ui.screen

private suspend fun openDonateUrl(url: String?) = openUrl(url ?: "https://project.example/donate/")
