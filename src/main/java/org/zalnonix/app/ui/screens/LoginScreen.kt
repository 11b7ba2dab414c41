/*
 * Shows a login form that keeps the typed username and passphrase in local Compose state and
 * passes both up through onSubmit when the button is pressed. The username starts from
 * state.loginUsername, the error line comes from state.loginError, and the text button only calls
 * onBack.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppUiState

@Composable
fun LoginScreen(
    state: AppUiState,
    onSubmit: (username: String, passphrase: CharArray) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on state.loginUsername, so whenever the state supplies a different username, any local
    // edits are dropped and the field resets to that value.
    var username by remember(state.loginUsername) { mutableStateOf(state.loginUsername) }
    // Unkeyed, so the typed passphrase survives recomposition and only changes through the field
    // or a submit.
    var passphrase by remember { mutableStateOf("") }
    PageColumn {
        Title(stringResource(R.string.login_title))
        PlainField("login.username", username, { username = it }, stringResource(R.string.username))
        SecretField(
            "login.passphrase",
            passphrase,
            { passphrase = it },
            stringResource(R.string.identity_passphrase)
        )
        // The char array is copied before the field is blanked, so onSubmit still receives what
        // was typed.
        Button(
            onClick = {
                // The passphrase is handed over as a char array and the field is cleared before submitting
                val chars = passphrase.toCharArray()
                passphrase = ""
                onSubmit(username, chars)
            },
            modifier = Modifier.fillMaxWidth().testTag("login.submit"),
            content = LoginScreenSlots.continueLabel,
        )
        TextButton(
            onClick = onBack,
            modifier = Modifier.testTag("login.back"),
            content = LoginScreenSlots.backLabel,
        )
        ErrorText("login.error", state.loginError)
    }
}
