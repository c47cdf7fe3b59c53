/*
 * Drives the login screen against a TestServer that answers the login and code-verification
 * endpoints, and follows AuthViewModel.state from the password step to AuthState.TwoFactor and
 * then to AuthState.LoggedIn. The first test types into the screen and waits on the view model's
 * state, then checks the recorded requests once the UI block ends. The second test calls
 * AuthViewModel.login directly, to show empty input refused before any request is sent.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.ui.viewmodel.AuthState
import ru.torrazo.launcher.ui.viewmodel.AuthViewModel
import ru.torrazo.launcher.TestHome

@OptIn(ExperimentalTestApi::class)
class LoginScreenTest {
    init { TestHome.dir }

    @Test
    fun `log in with a 2FA code through the screen, a wrong code keeps the code step with its message`() = TestServer().use { srv ->
        srv.json("POST /backend.example/api/auth/login-v2") { """{"success":false,"requires2fa":true,"sessionToken":"s-1","maskedEmail":"s***@mail.example"}""" }
        // Only a body that holds the quoted string "123456" gets success and a cookie. Any other
        // code gets success false with an error, which keeps the view model on the code step.
        srv.route("POST /backend.example/api/auth/verify-login-code") { c ->
            if ("\"123456\"" in c.text) TestServer.Reply(200, """{"success":true,"user":{"uuid":"u-1","username":"Steve"}}""".toByteArray(),
                mapOf("Content-Type" to "application/json", "Set-Cookie" to "altera_access=a1; Path=/"))
            else TestServer.Reply(200, """{"success":false,"error":"Неверный код"}""".toByteArray(), mapOf("Content-Type" to "application/json"))
        }
        val vm = AuthViewModel()
        runComposeUiTest {
            setContent { LoginScreen(vm) }
            // Field order matters here: the first text field is the nickname and the second is the
            // password.
            onAllNodes(hasSetTextAction())[0].performTextInput("Steve")
            onAllNodes(hasSetTextAction())[1].performTextInput("secret")
            onNodeWithText("Войти").performClick()
            waitUntil(timeoutMillis = 60_000) { vm.state.value is AuthState.TwoFactor }
            onNodeWithText("Код подтверждения отправлен на s***@mail.example").assertExists()
            // onNode fails when several nodes match, so this also proves the password fields are
            // gone and only the code field remains.
            onNode(hasSetTextAction()).performTextInput("000000")
            onNodeWithText("Подтвердить").performClick()
            // A wrong code leaves the state as TwoFactor with its error set, rather than moving it
            // to Error.
            waitUntil(timeoutMillis = 60_000) { (vm.state.value as? AuthState.TwoFactor)?.error != null }
            onNodeWithText("Неверный код").assertExists()
            // Enter in the code field sends the code, not the password login again.
            onNode(hasSetTextAction()).performTextInput("000000")
            onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
            waitUntil(timeoutMillis = 60_000) {
                // Two verify calls with the error still set show that Enter went to code
                // verification. Whatever the field holds at this point lacks the quoted "123456",
                // so the call fails again.
                srv.calls.count { it.path.endsWith("verify-login-code") } == 2 && (vm.state.value as? AuthState.TwoFactor)?.error != null
            }
            // The server matches the code together with its quotes, so any leftover digits in the
            // field would make "123456" fail; clearing the field first sends exactly that code.
            onNode(hasSetTextAction()).performTextClearance()
            onNode(hasSetTextAction()).performTextInput("123456")
            onNodeWithText("Подтвердить").performClick()
            waitUntil(timeoutMillis = 60_000) { vm.state.value is AuthState.LoggedIn }
        }
        // The username comes from the user object in the verify reply.
        assertEquals("Steve", (vm.state.value as AuthState.LoggedIn).session.username)
        val login = srv.calls.first { it.path.endsWith("login-v2") }.text
        assertTrue("\"Steve\"" in login && "\"secret\"" in login, login)
        vm.dispose()
    }

    @Test
    fun `an empty nickname or password is refused with its message, without a request`() = TestServer().use { srv ->
        val vm = AuthViewModel()
        vm.login("", "secret")
        waitFor { vm.state.value is AuthState.Error }
        assertEquals(AuthState.Error("Неверный формат никнейма (3-16 символов, буквы, цифры, _)"), vm.state.value)
        // Without clearing, the next waitFor would pass at once on the old Error.
        vm.clearError()
        vm.login("Steve", "")
        waitFor { vm.state.value is AuthState.Error }
        assertEquals(AuthState.Error("Введите пароль"), vm.state.value)
        // Both refusals happen inside the view model, so the server saw no call at all.
        assertTrue(srv.calls.isEmpty())
        vm.dispose()
    }
}
