package ru.torrazo.launcher.ui.viewmodel

import ru.torrazo.launcher.auth.TokenSession

// Join ticket лаунчера; токен доступа берётся из TokenSession.
internal suspend fun joinTicket(): String? = TokenSession.withAccessToken { token ->
    fetchJoinTicketOrNull(token)
}
