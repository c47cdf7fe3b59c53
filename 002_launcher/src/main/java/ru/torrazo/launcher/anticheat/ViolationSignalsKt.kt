/*
 * Reduces raw violation reports to a counted summary and separately checks whether a token's
 * payload names a given nickname. violationSignals maps each report type onto a fixed code set and
 * returns schema 1 with the client version. tokenNamesAccount returns false for any malformed
 * token.
 */
@file:JvmName("ViolationSignalsKt")

package ru.torrazo.launcher.anticheat

import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import ru.torrazo.launcher.model.ViolationDto

/** Сводит отчёты о нарушениях к кодам из allowlist (остальное — "other") и считает их. */
fun violationSignals(version: String, violations: List<ViolationDto>): ViolationSignals {
    val allowed = setOf(
        "prelaunch_quarantine", "meteor", "wurst", "baritone", "mathax",
        "thunderhack", "anticope", "bleachhack", "runtime_class", "xray_resourcepack"
    )
    // Insertion order keeps codes in first-seen order in the returned list.
    val counts = LinkedHashMap<String, Int>()
    // Учитываются не более 64 первых отчётов.
    for (violation in violations.take(64)) {
        // Lowercasing comes before aliasing, so "Meteor-Client" becomes "meteor", while an
        // unlisted type such as "fly" is counted as "other".
        val code = violation.type.lowercase().let {
            if (it == "meteor-client" || it == "meteorclient") "meteor"
            else if (it == "wurstclient") "wurst"
            else if (it in allowed) it else "other"
        }
        counts[code] = (counts[code] ?: 0) + 1
    }
    return ViolationSignals(1, version, counts.map { (code, count) -> ViolationSignal(code, count) })
}

/** Сравнивает nickname с claim username из payload JWT без проверки подписи. */
fun tokenNamesAccount(token: String, nickname: String): Boolean {
    return try {
        if (token.length > 4096) return false
        val parts = token.split('.')
        if (parts.size != 3) return false
        // Bad base64 or a non-object payload throws here and ends as false.
        val payload = String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
        val claimed = Json.parseToJsonElement(payload).jsonObject["username"]?.jsonPrimitive?.content
        // A missing claim yields null, which never equals the nickname.
        nickname.equals(claimed, ignoreCase = true)
    } catch (e: Exception) {
        false
    }
}
