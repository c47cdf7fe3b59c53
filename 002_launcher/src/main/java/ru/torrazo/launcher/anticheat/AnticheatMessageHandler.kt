/*
 * Receives anticheat messages from the running game, turns detections into capped violation
 * records and reports them. handle routes each request by method name to a handler. Detection
 * handlers append to a shared list under violationLock and fire onCheatDetected. On disconnect,
 * unsent records go to upload and the whole list is written as JSON to violationReportPath.
 * Requests without an id are notifications and get a null response.
 */
package ru.torrazo.launcher.anticheat

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.auth.TokenSession
import ru.torrazo.launcher.model.ViolationDto
import ru.torrazo.launcher.system.AppVersion
import ru.torrazo.launcher.util.AtomicIO

/**
 * Default arguments are evaluated per construction, so the default upload uses the username and
 * TokenSession.generation captured when this instance was created.
 */
open class AnticheatMessageHandler(
    private val log: (String) -> Unit = {},
    private val onCheatDetected: (String, String) -> Unit = { _, _ -> },
    private val violationReportPath: Path? = null,
    private val username: String = "unknown",
    private val reportGeneration: Long = TokenSession.generation,
    private val upload: (List<ViolationDto>) -> Unit = { batch ->
        AlteraApi.reportViolations(username, batch, reportGeneration)
    },
) {

    @Volatile private var heartbeatCount    = 0L
    @Volatile private var lastHeartbeatMs   = 0L
    // Guards violations and reportedViolations together; reportedViolations is the index from
    // which entries are still unsent.
    private val violationLock               = Any()
    private var reportedViolations          = 0
    private val violations                  = mutableListOf<Violation>()
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint       = true
        encodeDefaults    = true
    }

    // Unknown methods get error -32601 only when the request carries an id.
    fun handle(request: IpcRequest, server: LocalIpcServer): IpcResponse? {
        return when (request.method) {
            "game.heartbeat"        -> handleHeartbeat(request)
            "game.class_scan"       -> handleClassScan(request)
            "game.resource_reload"  -> handleResourceReload(request)
            "game.cheat_detected"   -> handleCheatDetected(request)
            else -> if (request.id != null)
                IpcResponse(id = request.id, error = IpcError(-32601, "Method not found"))
            else null
        }
    }

    open fun onGameDisconnected() {
        log("[IPC] Игра отключилась ($heartbeatCount heartbeats получено)")
        // Slicing and advancing the counter in one locked step means a later call sends only newer
        // entries: 5 recorded, then 2 more, gives 2 on the next call.
        val pending = synchronized(violationLock) {
            violations.drop(reportedViolations).also { reportedViolations = violations.size }
        }
        if (pending.isNotEmpty()) {
            // The file receives the full list, not just pending entries, and is written before
            // upload runs.
            persistViolations()
            upload(pending.map { ViolationDto(it.timestamp, it.type, "", it.severity) })
        }
    }

    fun getViolations(): List<Violation> = synchronized(violationLock) { violations.toList() }

    // Always returns null, so heartbeats never get a reply even when they carry an id.
    private fun handleHeartbeat(request: IpcRequest): IpcResponse? {
        heartbeatCount++
        lastHeartbeatMs = System.currentTimeMillis()
        return null
    }

    private fun handleClassScan(request: IpcRequest): IpcResponse? {
        val found = (request.params["foundClasses"] ?: "").take(8192)
        if (found.isBlank()) {
            return if (request.id != null) IpcResponse(id = request.id, result = "clean") else null
        }
        // Only the first 64 comma-separated class names are considered
        val detected = found.split(",", limit = 65).take(64).map(String::trim).filter(String::isNotBlank)
        if (detected.isNotEmpty()) {
            log("  ⚠ Обнаружены подозрительные классы")
            log("     Режим: наблюдение (зафиксировано)")
            // One record per name, though recordViolation stops at 64 overall; onCheatDetected
            // fires once per scan.
            detected.forEach { recordViolation("runtime_class", "") }
            onCheatDetected("runtime_classes", "Обнаружены подозрительные классы")
        }
        // Input of only commas and spaces is not blank, so it answers "reported" with nothing
        // recorded.
        return if (request.id != null) IpcResponse(id = request.id, result = "reported") else null
    }

    private fun handleResourceReload(request: IpcRequest): IpcResponse? {
        val packName = (request.params["packName"] ?: "").take(256)
        val packNameLower = packName.lowercase()
        // Substring match on the lowercased name, so "MyXRay_v2" matches "xray".
        val isXray = listOf("xray", "x-ray", "x_ray", "see-through", "seethrough", "fullbright",
            "cave-finder", "ore-finder", "wallhack", "хрей", "透视")
            .any { it in packNameLower }

        if (isXray) {
            log("  ⚠ Подозрительный ресурс-пак")
            log("     Режим: наблюдение (зафиксировано)")
            recordViolation("xray_resourcepack", "", "high")
            onCheatDetected("xray_resourcepack", "Подозрительный ресурс-пак")
        }
        return if (request.id != null) IpcResponse(id = request.id, result = if (isXray) "reported" else "ok") else null
    }

    private fun handleCheatDetected(request: IpcRequest): IpcResponse? {
        // A missing cheatId or one outside this set becomes "other".
        val cheatId = request.params["cheatId"]
            ?.lowercase()?.takeIf {
                it in setOf("meteor", "meteor-client", "meteorclient", "wurst", "wurstclient", "baritone",
                    "mathax", "thunderhack", "anticope", "bleachhack")
            } ?: "other"
        log("  ⚠ АНТИЧИТ: Обнаружен $cheatId")
        log("     Режим: наблюдение (игра продолжается)")
        recordViolation(cheatId, "", "high")
        onCheatDetected(cheatId, "Обнаружен известный сигнатурный признак")
        return if (request.id != null) IpcResponse(id = request.id, result = "reported") else null
    }

    private fun recordViolation(type: String, detail: String, severity: String = "medium") =
        synchronized(violationLock) {
            // Past 64 records, new detections are dropped silently while the handlers' callbacks
            // still fire.
            if (violations.size < 64) {
                violations += Violation(
                    timestamp = System.currentTimeMillis(),
                    username  = "",
                    type      = type,
                    detail    = "",
                    severity  = severity,
                )
            }
        }

    private fun persistViolations() {
        val snapshot = getViolations().takeIf { it.isNotEmpty() } ?: return
        val path = violationReportPath ?: return
        try {
            AtomicIO.writeStringAtomic(
                path,
                json.encodeToString(violationSignals(AppVersion.current, snapshot.map {
                    ViolationDto(it.timestamp, it.type, "", it.severity)
                }))
            )
            // Permission failures, such as on a file system without POSIX attributes, are ignored
            // and the report still counts as saved.
            runCatching { Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------")) }
            log("[IPC] Ограниченный отчёт сохранён")
        } catch (e: Exception) {
            // Encoding or write failures only print this fixed line; nothing is rethrown.
            System.err.println("[IPC] violation_snapshot=unavailable")
        }
    }

    // One stored detection; this class always fills username and detail with empty strings.
    @Serializable
    data class Violation(
        val timestamp: Long,
        val username: String,
        val type: String,
        val detail: String,
        val severity: String = "medium",
    )
    @Serializable data class ViolationReport(
        val sessionEnd: Long, val username: String, val violations: List<Violation>,
    )
}
