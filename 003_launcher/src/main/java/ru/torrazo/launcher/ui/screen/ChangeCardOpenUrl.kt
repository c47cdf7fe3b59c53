package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.feed.FeedChange

// Внешняя ссылка карточки изменения: открываем в браузере ссылку записи ленты.
internal fun openChangeUrl(change: FeedChange) = openUrl(change.url!!)
