/*
 * Renders account registration: a username field with lookup status and a retry button, then
 * either a typing pad that gathers keystroke entropy or, once AppUiState carries a generated
 * passphrase, that passphrase with a saved-confirmation checkbox and a submit button. Keystrokes
 * feed a remembered EntropyCollector. When it reports full, its bytes go to onEntropy and the pad
 * locks until a passphrase or a registration error arrives. Username edits, submission and back
 * navigation leave through callbacks. The collector is cleared when the screen leaves composition
 * and after a failed generation.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppUiState

/** Typed events needed to fill the bar. */
const val ENTROPY_EVENTS = 40
internal const val MAX_EVENT_BYTES = 64
/**
 * Length the pad text may reach before it is reset to empty. Characters typed past it have already
 * been given to the collector, so counting goes on across resets.
 */
private const val PAD_MAX_CHARS = 12

@Composable
fun RegisterScreen(
    state: AppUiState,
    onEntropy: (ByteArray) -> Unit,
    onUsernameChange: (String) -> Unit,
    onSubmit: (String, Boolean) -> Unit,
    onBack: () -> Unit,
) {
    val username = state.registerUsername
    // Kept only in this composable, so it starts false again if the screen is recreated. It gates
    // the submit button and is also passed to onSubmit.
    var savedConfirmed by remember { mutableStateOf(false) }
    // The collected bytes are wiped when the screen leaves composition.
    val collector = remember { EntropyCollector() }
    DisposableEffect(collector) { onDispose { collector.clear() } }
    var padInput by remember { mutableStateOf("") }
    // Set true in the same step that sends bytes to onEntropy, and cleared only by the error
    // effect below. While true, the pad ignores input, is disabled and the generating text shows.
    var requested by remember { mutableStateOf(false) }
    val generated = state.generatedPassphrase

    // A failed generation resets the pad so the user can type again.
    LaunchedEffect(state.registerError) {
        // The effect is keyed on the error text, so it also runs on first composition. Requiring
        // requested keeps an error that predates a full pad from discarding keystrokes already
        // collected.
        if (requested && state.generatedPassphrase == null && state.registerError.isNotEmpty()) {
            requested = false
            collector.clear()
        }
    }

    PageColumn {
        Title(stringResource(R.string.create_account))

        PlainField(
            tag = "register.username",
            value = username,
            onValueChange = onUsernameChange,
            label = stringResource(R.string.username),
        )
        // Show that a lookup is running so the button below doesn't just look stuck.
        if (state.usernameChecking) {
            Text(
                stringResource(R.string.username_checking),
                modifier = Modifier.testTag("register.usernameChecking"),
            )
        }
        ErrorText("register.usernameError", state.usernameError)
        // Re-check the current text after a failed lookup; retyping identical text
        // would be a no-op.
        if (state.usernameError.isNotEmpty()) {
            TextButton(
                onClick = { onUsernameChange(username) },
                modifier = Modifier.testTag("register.usernameRetry"),
                content = RegisterScreenSlots.usernameRetryLabel,
            )
        }

        if (generated == null) {
            // One field collects every keystroke until the bar fills.
            Text(stringResource(R.string.entropy_hint))
            OutlinedTextField(
                value = padInput,
                onValueChange = { value ->
                    if (!requested && !collector.full) {
                        // Only characters appended beyond the common prefix feed the
                        // collector; deletions add nothing. The pad is cleared once it
                        // grows past PAD_MAX_CHARS.
                        if (value.length > padInput.length) {
                            // Example: padInput "abc" and new value "abxy" share the prefix "ab",
                            // so only "xy" is passed to the collector.
                            val added = value.substring(value.commonPrefixWith(padInput).length)
                            collector.add(added)
                        }
                        // This runs before the full check, so the reset to empty below always wins
                        // once the collector fills.
                        padInput = if (value.length > PAD_MAX_CHARS) "" else value
                        // requested is set before onEntropy is called, so any recomposition the
                        // callback triggers already sees the pad disabled.
                        if (collector.full) {
                            padInput = ""
                            requested = true
                            onEntropy(collector.take())
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("register.entropyPad"),
                // Disabled once generation has started.
                enabled = !requested,
                label = RegisterScreenSlots.entropyPadLabel,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    autoCorrectEnabled = false,
                ),
                singleLine = true,
            )
            // Progress is collector.count divided by ENTROPY_EVENTS, so a count of 20 gives 0.5
            // and a count of 40 fills the bar.
            LinearProgressIndicator(
                progress = { collector.count.toFloat() / ENTROPY_EVENTS },
                modifier = Modifier.fillMaxWidth().testTag("register.entropyProgress"),
            )
            if (requested) {
                Text(stringResource(R.string.entropy_generating))
            }
        } else {
            Text(stringResource(R.string.passphrase_hint))
            Card(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = String(generated),
                    modifier = Modifier.padding(16.dp).testTag("register.passphrase"),
                    style = MaterialTheme.typography.bodyLarge,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Checkbox(
                    checked = savedConfirmed,
                    onCheckedChange = { savedConfirmed = it },
                    modifier = Modifier.testTag("register.confirmSaved"),
                )
                Text(stringResource(R.string.saved_passphrase))
            }
            // Enabled only when the box is ticked, the username lookup reported it available, no
            // lookup is running and the state is not busy. For example, a ticked box during a
            // running check still leaves the button disabled.
            Button(
                onClick = { onSubmit(username, savedConfirmed) },
                modifier = Modifier.fillMaxWidth().testTag("register.submit"),
                enabled = savedConfirmed && state.usernameAvailable && !state.usernameChecking && !state.busy,
                colors = ButtonDefaults.buttonColors(
                    disabledContainerColor = Color.Gray.copy(alpha = 0.25f),
                ),
                content = RegisterScreenSlots.continueLabel,
            )
        }
        // Back and the registration error sit outside the branch, so they show on both the pad
        // view and the passphrase view.
        TextButton(onClick = onBack, modifier = Modifier.testTag("register.back"), content = RegisterScreenSlots.backLabel)
        // The same error text drives the reset effect above, which reopens the pad after a failed
        // generation.
        ErrorText("register.error", state.registerError)
    }
}
