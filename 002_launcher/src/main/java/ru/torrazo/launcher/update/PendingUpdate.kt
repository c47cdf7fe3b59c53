package ru.torrazo.launcher.update

import java.nio.file.Path

object PendingUpdate {

    sealed class Kind {
        data class Installer(val file: Path, val checker: UpdateChecker) : Kind()
        data class Delta(val staged: DeltaUpdater.StagedDelta) : Kind()
    }

    /**
     * Holds at most one update; a later set replaces any earlier one. Volatile so an exit hook
     * sees what another thread stored.
     */
    @Volatile private var pending: Kind? = null

    @Volatile var gameRunning: Boolean = false

    fun isReady(): Boolean = pending != null

    fun set(kind: Kind) { pending = kind }

    fun clear() { pending = null }

    /**
     * Applies the pending update. While the game is running, [apply](false) does
     * nothing and returns false.
     *
     * @param relaunch passed on to the installer / delta helper; false on exit.
     * @return true if the update was handed off, in which case it is cleared.
     */
    fun apply(relaunch: Boolean): Boolean {
        val p = pending ?: return false
        // Exit-time apply is skipped while the game runs; a relaunching apply proceeds regardless.
        if (!relaunch && gameRunning) return false
        val ok = when (p) {
            is Kind.Installer -> p.checker.apply(p.file, relaunch)
            is Kind.Delta -> DeltaUpdater.spawnHelper(p.staged, relaunch)
        }
        // Cleared only on a successful hand-off, so a failed attempt can be retried later.
        if (ok) pending = null
        return ok
    }

    /**
     * Applies a pending update on app exit without relaunching. Any error is swallowed.
     */
    fun applyOnExit() {
        try {
            apply(relaunch = false)
        } catch (_: Throwable) {
            // best-effort; process exit proceeds either way
        }
    }
}
