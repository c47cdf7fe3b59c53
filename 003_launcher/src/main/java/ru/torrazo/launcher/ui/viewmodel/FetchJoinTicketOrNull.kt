/*
 * Requests a join ticket with the token, turning any thrown failure into null.
 */
package ru.torrazo.launcher.ui.viewmodel

import ru.torrazo.launcher.api.AlteraApi

internal suspend fun fetchJoinTicketOrNull(token: String): String? =
    runCatching { AlteraApi.fetchJoinTicket(token) }.getOrNull()
