/*
 * Shows the player's profile and their account skin library as two tabs. One skin library
 * controller is created per screen, tied to this screen's coroutine scope, and shared by both
 * panels. The profile panel uses it to preview the worn skin, and the skins panel uses it to
 * browse, apply, delete and upload. The library is refreshed whenever a session appears or the
 * account uuid changes. The skins tab asks for login when there is no session. Uploading is a
 * two-step flow: a chosen PNG goes to the controller, which may fill a pending-upload state. That
 * pending state opens UploadSkinDialog, which names and sends the skin.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.torrazo.launcher.api.LibrarySkin
import ru.torrazo.launcher.api.SkinLibraryApi
import ru.torrazo.launcher.auth.AuthSession
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.component.SkinFraming
import ru.torrazo.launcher.ui.component.SkinHead
import ru.torrazo.launcher.ui.component.SkinModel3D
import ru.torrazo.launcher.ui.component.openActiveResourcePacks
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface
import ru.torrazo.launcher.ui.glass.enterRise
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.eyebrowStyle
import ru.torrazo.launcher.ui.theme.screenTitleStyle
import ru.torrazo.launcher.ui.theme.sectionTitleStyle

/** Экран профиля: игрок и библиотека скинов аккаунта. */
@Composable
fun ProfileScreen(
    session: AuthSession?,
    nickname: String,
    activeInstance: Instance?,
    onLoginClick: () -> Unit,
    isRunning: Boolean,
) {
    // Coroutines in this scope are cancelled when ProfileScreen leaves composition. The scope is
    // handed to the controller.
    val scope = rememberCoroutineScope()
    // Библиотека скинов живёт, пока открыт профиль; бэкенд — API лаунчера.
    val skins = remember { SkinLibraryController(SkinLibraryApi, scope) }
    // Plain remember, so the screen opens on the profile tab each time it is composed again.
    var tab by remember { mutableStateOf(ProfileTab.PROFILE) }
    // Keyed on the account uuid, so the library reloads on first show with a session and after
    // switching accounts. Logging out skips the refresh.
    LaunchedEffect(session?.uuid) { if (session != null) skins.refresh() }
    Column(
        Modifier.fillMaxSize().padding(start = glassGap, top = 10.dp, end = 22.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(glassGap),
    ) {
        Column(Modifier.enterRise(1).padding(start = 4.dp)) {
            Text("Профиль", style = screenTitleStyle)
            // Prefers the session username, then the local nickname, then a "not logged in" label
            // when both are missing or blank.
            Text(session?.username ?: nickname.ifBlank { "Вы не вошли" }, style = eyebrowStyle.copy(fontSize = 13.sp))
        }
        Row(Modifier.enterRise(2), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per enum entry. PROFILE is labelled "Профиль" and every other entry
            // "Скины".
            ProfileTab.entries.forEach { t ->
                TabChip(if (t == ProfileTab.PROFILE) "Профиль" else "Скины", t == tab) { tab = t }
            }
        }
        when {
            // The profile tab works without a session. Only the skins tab requires login.
            tab == ProfileTab.PROFILE -> PlayerPanel(session, nickname, activeInstance, skins, onLoginClick)
            session == null -> LoginPrompt("Библиотека скинов доступна после входа", onLoginClick)
            else -> SkinsPanel(skins, isRunning)
        }
    }
}

@Composable
private fun LoginPrompt(text: String, onLoginClick: () -> Unit) {
    GlassSurface(Modifier.fillMaxWidth(), level = GlassLevel.PANEL, contentPadding = PaddingValues(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text, color = AlteraColors.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
            DetailPrimaryButton("Войти", onClick = onLoginClick)
        }
    }
}

@Composable
private fun PlayerPanel(session: AuthSession?, nickname: String, activeInstance: Instance?, skins: SkinLibraryController, onLoginClick: () -> Unit) {
    // Without a session, the panel still shows the locally entered nickname.
    val nick = session?.username ?: nickname
    GlassSurface(Modifier.fillMaxWidth().enterRise(3), level = GlassLevel.PANEL, contentPadding = PaddingValues(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
            val active = skins.activeSkin
            // The 3D model needs the worn skin's PNG to be loaded. Until then, or with no worn
            // skin, the head render by nickname is shown instead.
            val png = active?.let { skins.pngs[it.id] }
            // Надетый скин из библиотеки — 3D-моделью; иначе рендер головы по нику.
            if (png != null) SkinModel3D(png, active.slim, Modifier.size(180.dp, 240.dp), framing = SkinFraming.FULL)
            else SkinHead(nick.ifBlank { "?" }, 96.dp, bust = true)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(nick.ifBlank { "Без ника" }, style = screenTitleStyle.copy(fontSize = 22.sp))
                if (session == null) {
                    Text("Вы не вошли в аккаунт", color = AlteraColors.textMuted, fontSize = 13.sp)
                    DetailPrimaryButton("Войти", onClick = onLoginClick)
                } else {
                    // Two decimal places in the default locale, so the decimal separator depends
                    // on the system.
                    Text("Баланс: ${"%.2f".format(session.balance)}", color = AlteraColors.textSecondary, fontSize = 13.sp)
                    // The faction line appears only when the session has a faction id.
                    session.factionId?.let { Text("Фракция: $it", color = AlteraColors.textSecondary, fontSize = 13.sp) }
                    Text(active?.let { "Скин: «${it.name}»" } ?: "Скин по нику", color = AlteraColors.textMuted, fontSize = 13.sp)
                }
                // The resource pack button appears only when an instance is active, and opens that
                // instance's packs.
                if (activeInstance != null) {
                    DetailControlButton("Ресурспаки «${activeInstance.name}»", icon = Icons.Filled.FolderOpen,
                        onClick = { openActiveResourcePacks(activeInstance) })
                }
            }
        }
    }
}

@Composable
private fun SkinsPanel(skins: SkinLibraryController, isRunning: Boolean) {
    // Used to run pickSkinFile after the blocking file chooser returns.
    val scope = rememberCoroutineScope()
    val pending = remember { mutableStateOf<PendingUpload?>(null) }
    var askDelete by remember { mutableStateOf<LibrarySkin?>(null) }
    // Read on each recomposition, so the panel follows the controller's current library and
    // selection.
    val library = skins.library
    val selected = skins.selected
    Row(Modifier.fillMaxSize().enterRise(3), horizontalArrangement = Arrangement.spacedBy(glassGap)) {
        GlassSurface(Modifier.width(260.dp).fillMaxHeight(), level = GlassLevel.PANEL, contentPadding = PaddingValues(16.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The model gives up height first, so the buttons and the status line below always show.
                SkinModel3D(selected?.let { skins.pngs[it.id] }, selected?.slim ?: false, Modifier.fillMaxWidth().weight(1f, fill = false).height(260.dp))
                // Shows "Скинов нет" when nothing is selected, and the apply and delete actions
                // below are then hidden.
                Text(selected?.name ?: "Скинов нет", style = sectionTitleStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (selected != null) {
                    // The selected skin counts as worn when its id equals the library's activeId.
                    // Apply is then shown as "Надет" and disabled.
                    val worn = selected.id == library?.activeId
                    DetailPrimaryButton(if (worn) "Надет" else "Применить", icon = Icons.Filled.Check,
                        enabled = !worn && !skins.applying, onClick = { skins.apply(selected) })
                    // Opens a confirmation dialog instead of deleting straight away. It is
                    // disabled while a skin change is in progress.
                    DetailIconAction(Icons.Filled.Delete, "Удалить из базы", enabled = !skins.applying) { askDelete = selected }
                }
                // Enabled only while a library skin is worn (activeId non-null) and no apply is
                // running.
                DetailControlButton("Скин по нику", enabled = !skins.applying && library?.activeId != null, onClick = { skins.resetToNick() })
                // Coloured as an error only in the FAILED phase. Every other phase uses secondary
                // text.
                skins.applyState?.let { Text(it.text, color = if (it.phase == SkinApplyState.Phase.FAILED) AlteraColors.error else AlteraColors.textSecondary, fontSize = 13.sp) }
                // Tells the user that a running game picks up the new skin only after rejoining.
                if (isRunning) Text("Игра запущена — новый скин увидите после перезахода", color = AlteraColors.textMuted, fontSize = 12.sp)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows "used of limit", for example "3 из 10", once the library is loaded, and
                // just "Библиотека" before that.
                Text(library?.let { "Библиотека · ${it.skins.size} из ${it.limit}" } ?: "Библиотека", style = sectionTitleStyle, modifier = Modifier.weight(1f))
                // Disabled while a load is running, so refreshes do not overlap from this button.
                DetailIconAction(Icons.Filled.Refresh, "Обновить", enabled = !skins.loading) { skins.refresh() }
                // The chooser is filtered to PNG files and blocks until closed. A cancel returns
                // null and nothing is launched.
                DetailPrimaryButton("Загрузить PNG", icon = Icons.Filled.Upload, onClick = {
                    pickFile("Скин PNG 64×64", FileNameExtensionFilter("PNG", "png"))?.let { f -> scope.launch { skins.pickSkinFile(f, pending) } }
                })
            }
            skins.notice?.let { Text(it, color = AlteraColors.textSecondary, fontSize = 13.sp) }
            skins.loadError?.let { Text(it, color = AlteraColors.error, fontSize = 13.sp) }
            // Requires a loaded library. A null library, not yet loaded or failed, shows no empty
            // hint.
            if (library != null && library.skins.isEmpty()) Text("Здесь пока пусто — загрузите свой скин", color = AlteraColors.textMuted, fontSize = 13.sp)
            // Tiles are at least 120dp wide, so the column count follows the panel width.
            LazyVerticalGrid(GridCells.Adaptive(120.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keyed by skin id. A click only changes the selection; applying stays on the left
                // panel.
                items(library?.skins.orEmpty(), key = { it.id }) { skin ->
                    GlassSurface(Modifier.fillMaxWidth(), level = if (skin.id == selected?.id) GlassLevel.CARD else GlassLevel.INSET,
                        onClick = { skins.selectedId = skin.id }, contentPadding = PaddingValues(8.dp)) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The thumbnail is a fixed bust view that cannot be rotated. The model
                            // gets null until that skin's PNG is loaded.
                            SkinModel3D(skins.pngs[skin.id], skin.slim, Modifier.fillMaxWidth().height(110.dp),
                                framing = SkinFraming.BUST, interactive = false, autoRotate = false)
                            Text(skin.name, color = AlteraColors.textPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Marks the skin whose id equals the library's activeId.
                            if (skin.id == library?.activeId) Text("надет", color = AlteraColors.success, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
    // Closing the dialog clears pending, which removes the dialog from composition.
    pending.value?.let { up -> UploadSkinDialog(skins, up) { pending.value = null } }
    // Confirming clears the dialog before calling delete, so it closes immediately.
    askDelete?.let { skin ->
        ConfirmDialog("Удалить «${skin.name}»?", "Скин пропадёт из библиотеки аккаунта.", "Удалить",
            onConfirm = { askDelete = null; skins.delete(skin) }, onDismiss = { askDelete = null })
    }
}

/** Загрузка выбранного PNG: имя и модель рук (slim подсказан по файлу). */
@Composable
private fun UploadSkinDialog(skins: SkinLibraryController, up: PendingUpload, onClose: () -> Unit) {
    // Tied to this dialog, so an upload coroutine launched here is cancelled if the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Keyed on the pending upload, so a new file resets every field. The name defaults to the file
    // name cut to NAME_MAX characters.
    val name = remember(up) { mutableStateOf(up.fileName.take(SkinLibraryApi.NAME_MAX)) }
    // Starts from the guess made for the file, and the user can override it.
    val slim = remember(up) { mutableStateOf(up.slimGuess) }
    // busy and error are passed as MutableStates so uploadPendingSkin can update them from its
    // coroutine.
    val busy = remember(up) { mutableStateOf(false) }
    val error = remember(up) { mutableStateOf<String?>(null) }
    // Dismissing from outside is ignored while an upload is in progress.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        title = { Text("Новый скин") },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Previews the raw PNG bytes and redraws with the arm model whenever the checkbox
                // changes.
                SkinModel3D(up.bytes, slim.value, Modifier.size(120.dp, 180.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Typed text is cut at NAME_MAX. A blank name keeps the upload button
                    // disabled.
                    OutlinedTextField(name.value, { name.value = it.take(SkinLibraryApi.NAME_MAX) }, label = { Text("Название") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(slim.value, { slim.value = it })
                        Text("Тонкие руки (Alex)", fontSize = 13.sp)
                    }
                    // Shows the upload error set on the error state, and nothing while it is null.
                    error.value?.let { Text(it, color = AlteraColors.error, fontSize = 13.sp) }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value && name.value.isNotBlank(), onClick = {
                busy.value = true
                error.value = null
                scope.launch { skins.uploadPendingSkin(up, onClose, name, slim, busy, error) }
            }) { Text(if (busy.value) "Загружаю…" else "Загрузить") }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = onClose) { Text("Отмена") } },
    )
}
