/*
 * Renders the modal sign-in dialog of the launcher and drives it from the state flow of an
 * AuthViewModel. LoginScreen collects that state and derives an error text and a loading flag from
 * it. It shows either the login/password form or TwoFactorSection, depending on whether the state
 * is AuthState.TwoFactor. Typed text lives in local remembered state and reaches the view model
 * only through viewModel.login or viewModel.submitCode; the outcome comes back through the same
 * state flow. Closing is offered only when the caller passes onClose, and two private helpers give
 * the fields and buttons a shared style.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import java.awt.Desktop
import java.net.URI

import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraFonts
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.theme.screenTitleStyle
import ru.torrazo.launcher.ui.viewmodel.AuthState
import ru.torrazo.launcher.ui.viewmodel.AuthViewModel

/**
 * Полноэкранный модал входа в аккаунт: затемнение + стеклянная карточка по центру.
 */
@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onClose: (() -> Unit)? = null,
) {
    // Every emission from the view model recomposes the modal, and the error box, spinner, form
    // and 2FA section all branch on this one value.
    val state by viewModel.state.collectAsState()
    // Login and password are held here rather than in TwoFactorSection, so they survive a trip
    // through the two-factor step and back, but are lost when LoginScreen leaves composition.
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }

    // Only Error and RateLimited produce text; for example RateLimited with remainingMinutes = 5
    // gives "Слишком много попыток. Подождите 5 мин.". Any other state yields null, which hides
    // the error box.
    val errorMessage = when (val s = state) {
        is AuthState.Error -> s.message
        is AuthState.RateLimited -> "Слишком много попыток. Подождите ${s.remainingMinutes} мин."
        else -> null
    }
    // Authenticating disables the fields, the submit buttons and the «Играть без аккаунта» link,
    // and swaps button labels for a spinner.
    val isLoading = state is AuthState.Authenticating
    // Runs on every keystroke; the state check means clearError is sent only while an error is
    // shown, not for each character typed in a normal state.
    val clearErrorOnEdit: () -> Unit = {
        if (state is AuthState.Error || state is AuthState.RateLimited) viewModel.clearError()
    }

    // The dimming backdrop fills the window and contentAlignment keeps the card centred whatever
    // the window size.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x40070709))
            // Блокируем клики в контент под модалом
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {},
        contentAlignment = Alignment.Center,
    ) {
        // The key handler sits on the card, so it sees Enter and Escape from whichever child has
        // focus unless that child consumes the event first.
        Column(
            modifier = Modifier
                .width(420.dp)
                .glass(GlassLevel.CARD, shape = AlteraShapes.card)
                .onKeyEvent { ev ->
                    when {
                        // Reacting only on KeyUp makes one press submit once; the KeyDown of the
                        // same press falls to the else branch and is passed on.
                        ev.key == Key.Enter && ev.type == KeyEventType.KeyUp -> {
                            // In the two-factor step the code field consumes its own Enter, but
                            // with focus elsewhere on the card the event arrives here, and this
                            // check stops it resending the stored login and password. Blank fields
                            // or a running request also make Enter a no-op, though the event is
                            // still consumed.
                            if (state !is AuthState.TwoFactor && login.isNotBlank() && password.isNotBlank() && !isLoading) {
                                viewModel.login(login, password)
                            }
                            true
                        }
                        // Escape closes only when the caller supplied onClose; otherwise it falls
                        // to the else branch, is not consumed and can reach outer handlers.
                        ev.key == Key.Escape && ev.type == KeyEventType.KeyUp && onClose != null -> {
                            onClose()
                            true
                        }
                        else -> false
                    }
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 40.dp, vertical = 36.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // painterResource loads the SVG from the application's classpath resources by
                    // this file name.
                    Image(
                        painter = painterResource("altera-star.svg"),
                        contentDescription = "Altera",
                        modifier = Modifier.size(44.dp),
                    )
                    Text(
                        text = "ALTERA",
                        color = AlteraColors.textSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = AlteraFonts.cinzel,
                        letterSpacing = 0.3.em,
                    )
                }
                // screenTitleStyle is copied with a smaller size and line height, keeping its
                // other attributes from the theme.
                Text(
                    text = "Вход в аккаунт сайта",
                    textAlign = TextAlign.Center,
                    style = screenTitleStyle.copy(fontSize = 24.sp, lineHeight = 30.sp),
                )
                Text(
                    text = "Необязательно. Даёт автовход на сервер без пароля, баланс и профиль в лаунчере.",
                    color = AlteraColors.textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                // Animating the error box makes the fields below slide rather than jump when an
                // error arrives or is cleared.
                AnimatedVisibility(
                    visible = errorMessage != null,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically(),
                ) {
                    // The content lambda is not narrowed by the visible flag, so the nullable
                    // message has to be unwrapped again here.
                    errorMessage?.let { msg ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(AlteraShapes.control)
                                .background(AlteraColors.error.copy(alpha = 0.14f))
                                .padding(12.dp),
                        ) {
                            Text(
                                text = msg,
                                modifier = Modifier.fillMaxWidth(),
                                color = AlteraColors.error,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }

                // Form and 2FA section fill the same slot; leaving TwoFactor removes
                // TwoFactorSection from composition, which discards the code typed in it.
                if (state is AuthState.TwoFactor) {
                    // The explicit cast is needed because state is a delegated property, which
                    // Kotlin cannot smart-cast after the is check.
                    TwoFactorSection(state = state as AuthState.TwoFactor, isLoading = isLoading, viewModel = viewModel)
                } else {
                    // Both fields are disabled while authenticating, so their text cannot be
                    // edited while the login request runs.
                    OutlinedTextField(
                        value = login,
                        onValueChange = { login = it; clearErrorOnEdit() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading,
                        placeholder = { Text("Email или логин", color = AlteraColors.textMuted) },
                        leadingIcon = {
                            Icon(Icons.Filled.Person, contentDescription = null, tint = AlteraColors.textMuted)
                        },
                        singleLine = true,
                        shape = AlteraShapes.control,
                        colors = loginFieldColors(),
                    )
                    // The eye button only flips passwordVisible, which switches between masked and
                    // plain rendering; the stored password string is the same either way.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it; clearErrorOnEdit() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading,
                        placeholder = { Text("Пароль", color = AlteraColors.textMuted) },
                        leadingIcon = {
                            Icon(Icons.Filled.Lock, contentDescription = null, tint = AlteraColors.textMuted)
                        },
                        trailingIcon = {
                            IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                Icon(
                                    imageVector = if (passwordVisible) Icons.Filled.VisibilityOff
                                        else Icons.Filled.Visibility,
                                    contentDescription = if (passwordVisible) "Скрыть" else "Показать",
                                    tint = AlteraColors.textMuted,
                                )
                            }
                        },
                        visualTransformation = if (passwordVisible) VisualTransformation.None
                            else PasswordVisualTransformation(),
                        singleLine = true,
                        shape = AlteraShapes.control,
                        colors = loginFieldColors(),
                    )
                    // Enabled only when both fields contain non-whitespace text and nothing is
                    // loading; for example a login of "  " keeps it disabled, since isNotBlank
                    // treats whitespace-only text as blank.
                    Button(
                        onClick = { if (login.isNotBlank() && password.isNotBlank()) viewModel.login(login, password) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = login.isNotBlank() && password.isNotBlank() && !isLoading,
                        shape = AlteraShapes.control,
                        colors = primaryButtonColors(),
                    ) {
                        // While authenticating the label becomes a 20 dp spinner; the fixed 48 dp
                        // button height keeps the size steady between the two.
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = AlteraColors.textPrimary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text("Войти", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                // A 1 dp high strip acts as the divider between the form and the account links.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0x14FFFFFF)),
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    Text("Нет аккаунта? ", color = AlteraColors.textMuted, fontSize = 13.sp)
                    Text(
                        text = "Зарегистрироваться",
                        color = AlteraColors.primaryLight,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable {
                            // Desktop.browse hands the registration page to the system browser;
                            // any exception from it is caught, so the click then has no visible
                            // effect.
                            try {
                                Desktop.getDesktop().browse(URI("https://launcher-portal.example/register"))
                            } catch (e: Exception) {
                            }
                        },
                    )
                }
                Text(
                    text = "Забыли пароль?",
                    color = AlteraColors.textMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable {
                        try {
                            // Same browser hand-off as registration, with the same catch, which
                            // also covers Desktop.getDesktop throwing where desktop actions are
                            // unsupported.
                            Desktop.getDesktop().browse(URI("https://launcher-portal.example/forgot-password"))
                        } catch (e: Exception) {
                        }
                    },
                )
                if (onClose != null) {
                    // Явный выход из модала: кнопка «Играть без аккаунта».
                    Text(
                        text = "← Играть без аккаунта",
                        color = AlteraColors.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .glass(GlassLevel.CONTROL, shape = AlteraShapes.pill)
                            .clickable(enabled = !isLoading) { onClose() }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                    )
                }
            }
        }
    }
}

/**
 * Emits its children directly into the caller's Column, so they share its 20 dp spacing; it reads
 * the prompt and error from the TwoFactor state and reports back only through submitCode and
 * cancelTwoFactor.
 */
@Composable
private fun TwoFactorSection(
    state: AuthState.TwoFactor,
    isLoading: Boolean,
    viewModel: AuthViewModel,
) {
    // The code starts empty each time the section enters composition, for example after going back
    // to the form and signing in again.
    var code by remember { mutableStateOf("") }

    // maskedEmail may be null, in which case the generic phrase «вашу почту» is shown instead.
    Text(
        text = "Код подтверждения отправлен на ${state.maskedEmail ?: "вашу почту"}",
        color = AlteraColors.textSecondary,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    // The two-factor error travels inside the TwoFactor state rather than as AuthState.Error, so
    // LoginScreen's errorMessage is null here and this box shows it instead.
    AnimatedVisibility(
        visible = state.error != null,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        state.error?.let { msg ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AlteraShapes.control)
                    .background(AlteraColors.error.copy(alpha = 0.14f))
                    .padding(12.dp),
            ) {
                Text(
                    text = msg,
                    modifier = Modifier.fillMaxWidth(),
                    color = AlteraColors.error,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
    // Invalid input is rejected whole, not trimmed: typing a letter after "123" keeps "123", and
    // pasting "1234567" keeps the previous value because the result would exceed six characters.
    OutlinedTextField(
        value = code,
        // Только цифры, не более 6
        onValueChange = { if (it.length <= 6 && it.all { c -> c.isDigit() }) code = it },
        modifier = Modifier.fillMaxWidth().onKeyEvent { ev ->
            if (ev.key == Key.Enter && ev.type == KeyEventType.KeyUp) {
                // Enter is consumed even when the code is short or a request is running, so from
                // this field it never reaches the card's handler.
                if (code.length == 6 && !isLoading) viewModel.submitCode(code)
                true
            } else {
                false
            }
        },
        enabled = !isLoading,
        placeholder = { Text("Код (6 цифр)", color = AlteraColors.textMuted) },
        leadingIcon = {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = AlteraColors.textMuted)
        },
        singleLine = true,
        shape = AlteraShapes.control,
        colors = loginFieldColors(),
    )
    // Submitting needs exactly six characters; the input filter already admits digits only, so
    // length is the only remaining check.
    Button(
        onClick = { if (code.length == 6) viewModel.submitCode(code) },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = code.length == 6 && !isLoading,
        shape = AlteraShapes.control,
        colors = primaryButtonColors(),
    ) {
        // Same spinner swap as the login button, inside the same fixed 48 dp height.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = AlteraColors.textPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text("Подтвердить", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    // Once the state leaves TwoFactor, the form reappears with the login and password still held
    // in LoginScreen.
    Text(
        text = "← Назад ко входу",
        color = AlteraColors.textMuted,
        fontSize = 13.sp,
        modifier = Modifier.clickable { viewModel.cancelTwoFactor() },
    )
}

/**
 * The container colour is the same when focused, unfocused and disabled, so only border and text
 * colour signal focus or a disabled field; the login, password and code fields all share these
 * colours.
 */
@Composable
private fun loginFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AlteraColors.textPrimary,
    unfocusedTextColor = AlteraColors.textPrimary,
    disabledTextColor = AlteraColors.textMuted,
    focusedContainerColor = Color(0x0DE8E3D9),
    unfocusedContainerColor = Color(0x0DE8E3D9),
    disabledContainerColor = Color(0x0DE8E3D9),
    cursorColor = AlteraColors.primaryLight,
    focusedBorderColor = AlteraColors.primaryLight.copy(alpha = 0.6f),
    unfocusedBorderColor = AlteraColors.borderFocused,
    disabledBorderColor = AlteraColors.border,
)

/**
 * Disabled buttons keep the primary colour at half alpha with muted text, so a blocked submit
 * still reads as the main action.
 */
@Composable
private fun primaryButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = AlteraColors.primary,
    contentColor = AlteraColors.textPrimary,
    disabledContainerColor = AlteraColors.primary.copy(alpha = 0.5f),
    disabledContentColor = AlteraColors.textMuted,
)
