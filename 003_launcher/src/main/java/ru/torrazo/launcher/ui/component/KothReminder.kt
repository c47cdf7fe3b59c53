package ru.torrazo.launcher.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.social.KothReminderScheduler
import ru.torrazo.launcher.ui.viewmodel.HomeViewModel
import ru.torrazo.launcher.ui.viewmodel.LaunchState

/** Частота проверки напоминания о КОТХ. */
private const val TICK_MS = 30_000L

/**
 * Пока эффект в композиции, раз в [TICK_MS] берёт последний снимок
 * [HomeViewModel.koth] и передаёт его в [KothReminderScheduler] вместе с
 * текущим временем, признаком запущенной (или запускаемой) игры и настройкой
 * напоминаний из [ConfigStore] (если конфиг не читается — считается включённой).
 * Если планировщик вернул напоминание, показывает уведомление в трее.
 */
@Composable
fun KothReminderEffect(homeViewModel: HomeViewModel) {
    // The scheduler is remembered so it keeps its state across ticks and recompositions; a new
    // instance each recomposition would lose that state.
    val scheduler = remember { KothReminderScheduler() }

    LaunchedEffect(homeViewModel) {
        while (true) {
            // A null snapshot skips the check for this tick, but the loop still waits and tries
            // again.
            homeViewModel.koth.value?.let { last ->
                val launchState = homeViewModel.launchState.value
                // Launching counts as running too, so the reminder is also treated as in game
                // while the game is still starting.
                val gameRunning = launchState is LaunchState.Running || launchState is LaunchState.Launching
                // The config is reread on every tick, so a toggled setting applies within 30 s; if
                // reading fails, reminders count as enabled.
                val enabled = runCatching { ConfigStore.load().kothReminders }.getOrDefault(true)
                scheduler.check(
                    last.points,
                    last.fetchedAt,
                    System.currentTimeMillis(),
                    gameRunning,
                    enabled,
                )?.let { reminder ->
                    TrayNotifier.show("Altera RPG", reminder.message)
                }
            }
            // The delay comes after the check, so the first check runs as soon as the effect
            // starts.
            delay(TICK_MS)
        }
    }
}
