/*
 * Builds the unlock screen, which collects a password and hands it to the caller as a CharArray.
 * It shows busy, error and remaining-attempt state taken from AppUiState. Two remembered flags
 * decide whether the proxy sheet or the account-reset dialog is composed on top of the page. The
 * reset dialog calls onResetAccount only after the typed text matches the account name.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppUiState
import org.zalnonix.app.ui.AppViewModel

@Composable
fun UnlockScreen(state: AppUiState, vm: AppViewModel, onUnlock: (CharArray) -> Unit, onResetAccount: () -> Unit) {
    var password by remember { mutableStateOf("") }
    var showReset by remember { mutableStateOf(false) }
    var showProxy by remember { mutableStateOf(false) }
    PageColumn {
        Title(stringResource(R.string.unlock))
        Text(state.username)
        InsecureStoreNotice(state.insecureStore)
        SecretField("unlock.password", password, { password = it }, stringResource(R.string.unlock_password))
        // The field state is cleared before onUnlock runs, so the composed password string is
        // emptied as the characters are handed over; toCharArray gives the callback its own array.
        Button(
            onClick = {
                val chars = password.toCharArray()
                password = ""
                onUnlock(chars)
            },
            modifier = Modifier.fillMaxWidth().testTag("unlock.submit"),
            content = UnlockScreenSlots.unlockLabel,
        )
        if (state.busy) CircularProgressIndicator()
        ErrorText("unlock.error", state.unlockError)
        // A negative count hides the line, while zero is still shown; for example, -1 shows
        // nothing and 2 shows the remaining-attempts text with 2.
        if (state.unlockRemaining >= 0)
            Text(stringResource(R.string.remaining, state.unlockRemaining), Modifier.testTag("unlock.remaining"))
        // Account reset; disabled while busy.
        TextButton(
            onClick = { showReset = true },
            modifier = Modifier.testTag("unlock.resetAccount"),
            enabled = !state.busy,
            content = UnlockScreenSlots.resetAccountLabel,
        )
        // Proxy settings are reachable from the unlock screen.
        TextButton(onClick = { showProxy = true }, modifier = Modifier.testTag("unlock.proxy")) {
            Text(proxyLabel(state))
        }
    }

    // The trailing lambda clears showProxy, so the sheet leaves composition once it invokes that
    // callback.
    if (showProxy) ProxySheet(state, vm) { showProxy = false }

    if (showReset)
        // Confirm clears the flag first and then requests the reset, while dismiss only clears the
        // flag; both remove the dialog.
        ResetAccountDialog(state.username, { showReset = false; onResetAccount() }) { showReset = false }
}

// Type the account name to confirm.
@Composable
private fun ResetAccountDialog(username: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Because the dialog leaves composition whenever showReset is false, this text starts empty
    // each time the dialog is opened.
    var typed by remember { mutableStateOf("") }
    // A blank username never enables confirmation.
    val confirmed = username.isNotEmpty() && typed.trim().equals(username, ignoreCase = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = UnlockScreenSlots.resetAccountTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.reset_account_body, username))
                PlainField("resetaccount.username", typed, { typed = it }, stringResource(R.string.reset_account_username))
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.testTag("resetaccount.confirm"), enabled = confirmed) {
                // Red only once the typed name matches.
                Text(
                    stringResource(R.string.reset_account_confirm),
                    color = if (confirmed) MaterialTheme.colorScheme.error else androidx.compose.ui.graphics.Color.Unspecified,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("resetaccount.cancel"), content = UnlockScreenSlots.cancelLabel)
        },
        modifier = Modifier.testTag("resetaccount.dialog"),
    )
}
