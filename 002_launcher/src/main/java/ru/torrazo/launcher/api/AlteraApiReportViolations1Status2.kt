package ru.torrazo.launcher.api

import io.ktor.client.statement.HttpResponse

internal class AlteraApiReportViolations1Status2 {
    /**
     * Gives the bare numeric status, such as 404, without reading the body.
     */
    suspend operator fun invoke(it: HttpResponse): Int = it.status.value
}
