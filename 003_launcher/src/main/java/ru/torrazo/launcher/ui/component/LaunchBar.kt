package ru.torrazo.launcher.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torrazo.launcher.api.DownloadMonitor
import ru.torrazo.launcher.auth.AuthSession
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.ServerStatus
import ru.torrazo.launcher.ui.glass.GlassGap
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.viewmodel.LaunchState

/**
 * Нижняя панель запуска: выбор сборки, аккаунт (ник без входа, вход/выход, профиль),
 * состояние запуска с прогрессом, скоростью и остатком времени, ошибка, статус сервера
 * и кнопка «Играть»/«Остановить».
 */
@Composable
fun LaunchBar(
    instances: List<Instance>,
    activeInstance: Instance,
    onInstanceSelected: (Instance) -> Unit,
    session: AuthSession?,
    nickname: String,
    onNicknameChange: (String) -> Unit,
    onLoginClick: () -> Unit,
    onLogout: () -> Unit,
    onProfile: () -> Unit,
    launchState: LaunchState,
    onStop: () -> Unit,
    serverStatus: ServerStatus?,
    canPlay: Boolean,
    onPlay: () -> Unit,
    snapshot: DownloadMonitor.Snapshot?,
) {
    GlassSurface(
        modifier = Modifier.fillMaxWidth().padding(start = GlassGap, end = GlassGap, bottom = GlassGap),
        level = GlassLevel.PANEL,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            InstancePicker(instances, activeInstance, onInstanceSelected)
            if (session != null) {
                Row(
                    Modifier.clip(AlteraShapes.control).clickable(onClick = onProfile).padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SkinHead(session.username, 32.dp)
                    Text(session.username, color = AlteraColors.textPrimary, fontWeight = FontWeight.Medium)
                }
                IconButton(onClick = onLogout) {
                    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Выйти", tint = AlteraColors.textSecondary)
                }
            } else {
                OutlinedTextField(
                    value = nickname,
                    onValueChange = onNicknameChange,
                    label = { Text("Ник") },
                    singleLine = true,
                    isError = nickname.isNotEmpty() && !canPlay,
                    modifier = Modifier.width(180.dp),
                )
                TextButton(onClick = onLoginClick, colors = ButtonDefaults.textButtonColors(contentColor = AlteraColors.primaryLight)) { Text("Войти") }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                ServerBadge(serverStatus)
                when (launchState) {
                    is LaunchState.Launching -> {
                        Text(launchState.status, color = AlteraColors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        val barModifier = Modifier.fillMaxWidth().height(3.dp).clip(AlteraShapes.pill)
                        // −1 — доля неизвестна.
                        if (launchState.progress < 0f) {
                            LinearProgressIndicator(barModifier, color = AlteraColors.primaryLight, trackColor = Color(0x1AFFFFFF))
                        } else {
                            LinearProgressIndicator({ launchState.progress }, barModifier, color = AlteraColors.primaryLight, trackColor = Color(0x1AFFFFFF))
                        }
                        if (snapshot != null && snapshot.bytesPerSecond > 0) {
                            val eta = snapshot.remainingSeconds?.let { " · осталось ${formatEta(it)}" } ?: ""
                            Text(formatSpeed(snapshot.bytesPerSecond) + eta, color = AlteraColors.textMuted, fontSize = 11.sp)
                        }
                    }
                    is LaunchState.Running -> Text("Игра запущена", color = AlteraColors.success, fontSize = 12.sp)
                    is LaunchState.Error -> Text(launchState.message, color = AlteraColors.error, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    LaunchState.Idle -> {}
                }
            }
            when (launchState) {
                is LaunchState.Running -> Button(
                    onClick = onStop,
                    colors = ButtonDefaults.buttonColors(containerColor = AlteraColors.error),
                ) { Text("Остановить") }
                is LaunchState.Launching -> Button(onClick = {}, enabled = false) { Text("Запуск…") }
                else -> Button(
                    onClick = onPlay,
                    enabled = canPlay,
                    colors = ButtonDefaults.buttonColors(containerColor = AlteraColors.primary),
                ) { Text("Играть", fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

@Composable
private fun InstancePicker(instances: List<Instance>, active: Instance, onSelected: (Instance) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        GlassSurface(level = GlassLevel.CONTROL, onClick = { expanded = true }, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text(active.name, color = AlteraColors.textPrimary, fontWeight = FontWeight.Medium, maxLines = 1)
                    Text("${active.mcVersion} · ${active.loaderType.displayName}", color = AlteraColors.textMuted, fontSize = 11.sp)
                }
                Icon(Icons.Filled.ArrowDropDown, contentDescription = "Выбрать сборку", tint = AlteraColors.textSecondary)
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            instances.forEach { inst ->
                DropdownMenuItem(text = { Text(inst.name) }, onClick = { expanded = false; onSelected(inst) })
            }
        }
    }
}

@Composable
private fun ServerBadge(status: ServerStatus?) {
    val (color, text) = when {
        status == null -> AlteraColors.textMuted to "Нет связи с сервером"
        status.online -> AlteraColors.success to "Сервер онлайн · ${status.players}/${status.maxPlayers}"
        else -> AlteraColors.error to "Сервер недоступен"
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Text(text, color = AlteraColors.textSecondary, fontSize = 12.sp)
    }
}

private fun formatSpeed(bytesPerSecond: Long): String =
    if (bytesPerSecond >= 1 shl 20) "%.1f МБ/с".format(bytesPerSecond / 1048576.0) else "${bytesPerSecond / 1024} КБ/с"

private fun formatEta(seconds: Long): String =
    if (seconds >= 60) "${seconds / 60} мин ${seconds % 60} с" else "$seconds с"
