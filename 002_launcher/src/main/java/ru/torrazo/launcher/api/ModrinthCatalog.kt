package ru.torrazo.launcher.api

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import ru.torrazo.launcher.model.ModSearchResult

/**
 * Клиент каталога Modrinth (`api.modrinth.com/v2`) — безтокеновый поиск модов.
 */
object ModrinthCatalog {
    private const val BASE = "https://api.modrinth.com/v2"

    /**
     * Ищет проекты типа [projectType]. [mcVersion]/[loader] подставляются фасетами,
     * только если переданы. Отмена корутины пробрасывается как есть, любой иной сбой —
     * [CatalogUnavailableException]. Пустой результат — нормальный ответ.
     */
    suspend fun search(
        query: String,
        mcVersion: String? = null,
        loader: String? = null,
        limit: Int = 20,
        offset: Int = 0,
        projectType: String = "mod",
    ): List<ModSearchResult> {
        val response = try {
            HttpEngine.client.get("$BASE/search") {
                parameter("query", query)
                parameter("limit", limit)
                parameter("offset", offset)
                parameter("facets", facets(mcVersion, loader, projectType))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw CatalogUnavailableException("Modrinth не отвечает: ${e.message}", e)
        }
        // The request can complete with an error status without throwing, so non-2xx codes are
        // turned into the same catalog failure here.
        if (!response.status.isSuccess()) {
            throw CatalogUnavailableException("Modrinth ответил ${response.status.value}")
        }
        // A successful status with a body that does not match the search response is still treated
        // as the catalog being unavailable.
        val body = try {
            response.body<ModrinthSearchResponse>()
        } catch (e: Exception) {
            throw CatalogUnavailableException("Modrinth прислал не каталог: ${e.message}", e)
        }
        return body.hits.map { it.toModSearchResult() }
    }

    /**
     * Modrinth принимает `facets` как JSON-массив массивов: `[[...],[...]]` — каждая группа это OR,
     * группы между собой AND. Тип проекта задаётся всегда, версия и загрузчик — только если переданы.
     */
    internal fun facets(mcVersion: String?, loader: String?, projectType: String): String {
        val groups = mutableListOf("""["project_type:$projectType"]""")
        mcVersion?.let { groups += """["versions:$it"]""" }
        // The loader is matched through the categories facet, in its own AND group.
        loader?.let { groups += """["categories:$it"]""" }
        // For example, version "1.20.1" and loader "fabric" give
        // [["project_type:mod"],["versions:1.20.1"],["categories:fabric"]].
        return "[" + groups.joinToString(",") + "]"
    }
}
