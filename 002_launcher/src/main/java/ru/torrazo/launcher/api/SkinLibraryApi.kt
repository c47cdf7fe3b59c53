/*
 * A singleton skin-library backend that sends every request through one lazily built client under
 * a session access token. Each operation hands its client call to authorized, which gets a token
 * from TokenSession and turns a 401 into null so the session sees the token as invalid. If
 * withAccessToken then yields null, the caller gets a synthetic UNAUTHORIZED 401 failure.
 */
package ru.torrazo.launcher.api

import ru.torrazo.launcher.auth.TokenSession

object SkinLibraryApi : SkinLibraryBackend {

    // Клиент создаётся лениво, при первом запросе.
    private val http: SkinLibraryClient by lazy {
        // The base URL is passed as a lambda rather than a value, so the client decides when
        // AlteraApi.baseUrl is read.
        SkinLibraryClient(HttpEngine.client, HttpEngine.noRetryClient) { AlteraApi.baseUrl }
    }

    /**
     * Any result other than a 401 failure, such as success or a 404 failure, passes through
     * unchanged.
     */
    private suspend fun <T> authorized(
        block: suspend (SkinLibraryClient, String) -> SkinApiResult<T>,
    ): SkinApiResult<T> =
        TokenSession.withAccessToken { token ->
            val result = block(http, token)
            // Ответ 401 превращается в null: для TokenSession это признак невалидного токена.
            if (result is SkinApiResult.Failure && result.error.httpStatus == 401) null else result
        }
            ?: SkinApiResult.Failure(
                SkinApiError(
                    "UNAUTHORIZED",
                    401,
                    SkinLibraryParsing.message("UNAUTHORIZED", 401),
                ),
            )

    override suspend fun list(): SkinApiResult<SkinLibrary> =
        authorized { client, token -> client.list(token) }

    override suspend fun png(id: Long): SkinApiResult<ByteArray> =
        authorized { client, token -> client.png(token, id) }

    override suspend fun upload(
        png: ByteArray,
        name: String,
        variant: SkinVariant,
    ): SkinApiResult<LibrarySkin> =
        authorized { client, token -> client.upload(token, png, name, variant) }

    override suspend fun apply(id: Long): SkinApiResult<Long> =
        authorized { client, token -> client.apply(token, id) }

    override suspend fun reset(): SkinApiResult<Long> =
        authorized { client, token -> client.reset(token) }

    override suspend fun requestStatus(requestId: Long): SkinApiResult<SkinRequestStatus> =
        authorized { client, token -> client.requestStatus(token, requestId) }

    /**
     * Like every operation here, a server 401 never reaches the caller as is; only the constructed
     * UNAUTHORIZED failure can carry that status.
     */
    override suspend fun delete(id: Long): SkinApiResult<Unit> =
        authorized { client, token -> client.delete(token, id) }

    /** Максимальная длина имени скина. */
    const val NAME_MAX = 32

    /** Лимит скинов по умолчанию. */
    const val DEFAULT_LIMIT = 10
}
