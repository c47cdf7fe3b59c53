/*
 * Forwards profile, share and revoke calls to one lazily built LauncherServicesClient, whose HTTP
 * client is configured not to follow redirects.
 */
package ru.torrazo.launcher.api

import ru.torrazo.launcher.diagnostic.DiagnosticReport

object LauncherServicesApi {
    private val backend by lazy { LauncherServicesClient(HttpEngine.noRetryClient.config { followRedirects = false }) }
    suspend fun profile(token: String) = backend.profile(token)
    suspend fun share(token: String, report: DiagnosticReport) = backend.share(token, report)
    suspend fun revoke(token: String, report: SharedReport): ServiceResult<Unit> = backend.revoke(token, report)
}
