/*
 * Draws the entry screen purely from AppUiState and hands each click upward through its three
 * callbacks, keeping no state of its own. The server.configured flag picks both the shown text and
 * the server button's label, and busy gates every button together. A test tag on each element lets
 * UI tests find it.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppUiState

/**
 * Welcome screen:
 *  - shows the configured server, with a button to change or choose one
 *  - register and log in are enabled while not busy
 */
@Composable
fun WelcomeScreen(
    state: AppUiState,
    onRegister: () -> Unit,
    onLogin: () -> Unit,
    onChangeServer: () -> Unit,
) {
    PageColumn {
        Title(stringResource(R.string.app_name))
        Text(stringResource(R.string.tagline))
        // When no server is configured the address is not shown and the server_none string takes
        // its place, so a fresh setup shows that text beside the choose label.
        Text(
            text = if (state.server.configured) state.server.address else stringResource(R.string.server_none),
            modifier = Modifier.testTag("welcome.server"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Register, log in and this button all read the same !state.busy, so while busy none of
        // the three callbacks can fire.
        TextButton(
            onClick = onChangeServer,
            modifier = Modifier.testTag("welcome.changeServer"),
            enabled = !state.busy,
        ) {
            Text(
                stringResource(
                    if (state.server.configured) R.string.server_change else R.string.server_choose,
                ),
            )
        }
        // The label content comes from WelcomeScreenSlots rather than an inline lambda, and the
        // login button below takes its label the same way.
        Button(
            onClick = onRegister,
            modifier = Modifier.fillMaxWidth().testTag("welcome.register"),
            enabled = !state.busy,
            content = WelcomeScreenSlots.createAccountLabel,
        )
        OutlinedButton(
            onClick = onLogin,
            modifier = Modifier.fillMaxWidth().testTag("welcome.login"),
            enabled = !state.busy,
            content = WelcomeScreenSlots.loginExistingLabel,
        )
        ErrorText("welcome.error", state.welcomeError)
    }
}
