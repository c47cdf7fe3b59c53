package ru.torrazo.launcher.ui.screen

/**
 * Открытие ссылки сообщества в браузере (см. [openUrl]).
 */
internal fun openCommunityUrl(url: String) = openUrl(url)
