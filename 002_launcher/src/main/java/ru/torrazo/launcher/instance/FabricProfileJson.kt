package ru.torrazo.launcher.instance

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance

/** Downloads the Fabric profile JSON from the Fabric Meta API; null if it has no mainClass. */
suspend fun fabricProfileJson(instance: Instance, loaderVer: String): String? {
    val resp = HttpEngine.client.get(
        "https://meta.fabricmc.net/v2/versions/loader/${instance.mcVersion}/$loaderVer/profile/json"
    )
    val b = resp.bodyAsText()
    // The check is a plain substring match, so any body mentioning "mainClass" passes, including
    // an error page; returning null lets retryNullable try again.
    return if (b.contains("mainClass")) b else null
}
