/*
 * Shows one screen of the app at a time, chosen by the page field of the view model's state,
 * inside a theme that is also read from that state. Each screen's callbacks are bound to view
 * model methods. A new state value recomposes this tree, so a change to state.page switches the
 * visible screen.
 */
package org.zalnonix.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zalnonix.app.ui.screens.LoginScreen
import org.zalnonix.app.ui.screens.MainScreen
import org.zalnonix.app.ui.screens.RegisterScreen
import org.zalnonix.app.ui.screens.ServerScreen
import org.zalnonix.app.ui.screens.SetPasswordScreen
import org.zalnonix.app.ui.screens.UnlockScreen
import org.zalnonix.app.ui.screens.WelcomeScreen
import org.zalnonix.app.ui.screens.WipedScreen
import org.zalnonix.app.ui.theme.MyTgTheme

/** 根路由：根据 state.page 决定显示哪一屏 */
@Composable
fun AppRoot(vm: AppViewModel, onLanguageChanged: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, and each emitted state re-runs the
    // page switch below.
    val state by vm.state.collectAsStateWithLifecycle()
    // Theme and dark mode both come from state, so changing them restyles every screen.
    MyTgTheme(theme = state.theme, dark = state.followSystemDark) {
        Surface(color = MaterialTheme.colorScheme.background) {
            when (state.page) {
                Page.WELCOME -> WelcomeScreen(
                    state = state,
                    onRegister = vm::goRegister,
                    onLogin = vm::goLogin,
                    onChangeServer = { vm.goServer() },
                )

                // ServerScreen, UnlockScreen and MainScreen get the whole view model, so they can
                // call more methods than the callbacks wired here.
                Page.SERVER -> ServerScreen(state = state, vm = vm)

                Page.REGISTER -> RegisterScreen(
                    state = state,
                    onUsernameChange = vm::updateRegisterUsername,
                    onEntropy = vm::generatePassphrase,
                    onSubmit = vm::submitRegister,
                    onBack = vm::goWelcome,
                )

                Page.LOGIN -> LoginScreen(
                    state = state,
                    onSubmit = vm::submitLogin,
                    onBack = vm::goWelcome,
                )

                Page.SETPW -> SetPasswordScreen(
                    state = state,
                    onSubmit = vm::submitPassword,
                    onBack = vm::goWelcome,
                )

                Page.UNLOCK -> UnlockScreen(
                    state = state,
                    vm = vm,
                    onUnlock = vm::unlock,
                    onResetAccount = vm::resetAccount,
                )

                // WipedScreen reads no state; its only action is relogin.
                Page.WIPED -> WipedScreen(onRelogin = vm::relogin)

                // onLanguageChanged is passed on from the caller unchanged; AppRoot never invokes
                // it itself.
                Page.MAIN -> MainScreen(
                    state = state,
                    vm = vm,
                    onLanguageChanged = onLanguageChanged,
                )
            }
        }
    }
}
