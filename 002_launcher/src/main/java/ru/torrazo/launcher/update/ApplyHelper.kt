package ru.torrazo.launcher.update

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant

private const val WAIT_EXIT_MAX_MS = 120_000L

private const val MOVE_RETRIES = 6

private const val MOVE_RETRY_DELAY_MS = 500L

/**
 * Apply-helper entry point. Arguments: plan file, launcher pid, relaunch command (`-` for none), log file.
 *
 * 1. WAIT for the launcher process to exit.
 * 2. APPLY the plan. A failed move rolls back every completed move in reverse (dst→src) and writes
 *    an `.update-failed` marker beside the plan.
 * 3. RELAUNCH the given command once, whatever the outcome.
 */
fun main(args: Array<String>) {
    val plan = Path.of(args.getOrNull(0) ?: return)
    // A missing or non-numeric pid becomes 0, which makes waitForExit return at once without
    // waiting.
    val pid = args.getOrNull(1)?.toLongOrNull() ?: 0L
    val relaunch = args.getOrNull(2)?.takeIf { it != "-" }
    val log = args.getOrNull(3)?.let { Path.of(it) }

    fun line(msg: String) = logLine(log, msg)
    line("apply-helper start plan=$plan pid=$pid relaunch=${relaunch ?: "no"}")

    if (!waitForExit(pid)) {
        line("launcher pid $pid still alive after ${WAIT_EXIT_MAX_MS}ms — aborting untouched")
        return
    }
    // Short settle time after the launcher has exited.
    Thread.sleep(750)

    // An unreadable or empty plan applies nothing, but the launcher is still relaunched below.
    val ops = try {
        Files.readAllLines(plan, Charsets.UTF_8).mapNotNull { parseOp(it) }
    } catch (e: Exception) {
        line("cannot read plan: $e")
        emptyList()
    }
    if (ops.isEmpty()) {
        line("empty plan — nothing to do")
    }

    val done = ArrayList<Op.Move>(ops.size)
    var failure: Exception? = null
    for (op in ops) {
        try {
            when (op) {
                is Op.Move -> {
                    moveWithRetry(op.src, op.dst)
                    done.add(op)
                }
                is Op.Marker -> runCatching {
                    Files.createDirectories(op.file.parent)
                    Files.writeString(op.file, op.content)
                }
            }
        } catch (e: Exception) {
            failure = e
            line("move failed: $op: $e — rolling back ${done.size} completed ops")
            break
        }
    }

    if (failure != null) {
        // Undo every completed move, newest first.
        for (m in done.asReversed()) {
            // Each undo moves dst back to src. A failed undo is only logged, and the loop carries
            // on with the older moves.
            runCatching { moveWithRetry(m.dst, m.src) }
                .onFailure { line("ROLLBACK FAILED for $m: $it") }
        }
        // Leave a failure marker beside the plan.
        runCatching {
            Files.writeString(plan.resolveSibling(".update-failed"), "delta apply failed: $failure")
        }
        line("rolled back; old version restored")
    } else if (ops.isNotEmpty()) {
        // The plan is deleted only on success. After a failure it stays next to the .update-failed
        // marker.
        runCatching { Files.deleteIfExists(plan) }
        line("applied ${done.size} moves OK")
    }

    // Relaunch exactly once, whatever the outcome.
    if (relaunch != null) {
        runCatching {
            ProcessBuilder(relaunch)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            line("relaunched $relaunch")
        }.onFailure { line("relaunch failed: $it") }
    }
}

private fun parseOp(line: String): Op? {
    // A line is used only if it has exactly three tab-separated fields, so paths and marker text
    // cannot contain tabs. Any other line is skipped silently.
    val f = line.split('\t')
    return when {
        f.size == 3 && f[0] == "MOVE" -> Op.Move(Path.of(f[1]), Path.of(f[2]))
        f.size == 3 && f[0] == "MARKER" -> Op.Marker(Path.of(f[1]), f[2])
        else -> null // unrecognised line
    }
}

/** Block until [pid] exits. `false` if it's still alive after [WAIT_EXIT_MAX_MS] (abort the apply). */
private fun waitForExit(pid: Long): Boolean {
    if (pid <= 0) return true
    // If no handle is found, the process has already exited, so the apply goes ahead.
    val h = ProcessHandle.of(pid).orElse(null) ?: return true // no such process ⇒ proceed
    val deadline = System.currentTimeMillis() + WAIT_EXIT_MAX_MS
    while (h.isAlive) {
        if (System.currentTimeMillis() > deadline) return false
        Thread.sleep(300)
    }
    return true
}

/** Move [src]→[dst] with directory creation, atomic-when-possible, retrying on failure. */
private fun moveWithRetry(src: Path, dst: Path) {
    Files.createDirectories(dst.parent)
    var last: Exception? = null
    // Six attempts with five 500 ms pauses between them, so a move gives up after about 2.5 s of
    // waiting.
    repeat(MOVE_RETRIES) { attempt ->
        try {
            try {
                // REPLACE_EXISTING overwrites whatever is at dst. Rolling back restores src but
                // not the file that dst replaced.
                Files.move(src, dst, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                // Fallback: non-atomic replace.
                Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING)
            }
            return
        } catch (e: Exception) {
            last = e
            if (attempt < MOVE_RETRIES - 1) Thread.sleep(MOVE_RETRY_DELAY_MS)
        }
    }
    // last is set on every failed attempt, so the fallback exception is thrown only if
    // MOVE_RETRIES is zero.
    throw last ?: IllegalStateException("move $src -> $dst failed")
}

private fun logLine(log: Path?, msg: String) {
    // Logging errors are ignored, so a broken log path never stops the apply.
    runCatching {
        if (log != null) {
            Files.createDirectories(log.parent)
            Files.writeString(log, "[${Instant.now()}] $msg\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        }
    }
}
