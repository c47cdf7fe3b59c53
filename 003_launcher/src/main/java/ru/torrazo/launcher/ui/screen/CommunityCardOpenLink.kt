package ru.torrazo.launcher.ui.screen

/**
 * Открытие ссылки сообщества в браузере (см. [openUrl]).
 */
internal fun openCommunityLink(link: String) = openUrl(link)
