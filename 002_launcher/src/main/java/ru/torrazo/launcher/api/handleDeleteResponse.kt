package ru.torrazo.launcher.api

import io.ktor.client.statement.HttpResponse

// A successful delete carries no body worth reading.
internal suspend fun handleDeleteResponse(response: HttpResponse) {
}
