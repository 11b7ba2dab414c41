/*
 * Collects a new unlock password and its confirmation in local Compose state and passes both to
 * onSubmit as char arrays. It disables input while the state is busy and shows a progress
 * indicator and the state's password error.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppUiState

@Composable
fun SetPasswordScreen(state: AppUiState, onSubmit: (CharArray, CharArray) -> Unit, onBack: () -> Unit) {
    // Held with remember rather than rememberSaveable, so typed text is lost when the composition
    // is recreated.
    var pw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    PageColumn {
        Title(stringResource(R.string.set_unlock_password))
        Text(stringResource(R.string.setpw_hint))
        // Both fields are disabled while state.busy is true, so input cannot change while a
        // submission is in progress.
        SecretField("setpw.password", pw, { pw = it }, stringResource(R.string.password_min), enabled = !state.busy)
        SecretField("setpw.confirm", confirm, { confirm = it }, stringResource(R.string.confirm_password), enabled = !state.busy)
        // Keyed on onSubmit, so one lambda survives recompositions. It reads pw and confirm
        // through their state delegates at click time, so it submits the current text.
        val submit = remember(onSubmit) { {
            val pwChars = pw.toCharArray(); val confirmChars = confirm.toCharArray()
            pw = ""; confirm = ""          // clear the fields before submitting
            onSubmit(pwChars, confirmChars)
        } }
        Button(
            onClick = submit,
            modifier = Modifier.fillMaxWidth().testTag("setpw.submit"),
            content = SetPasswordScreenSlots.finishLabel,
        )
        TextButton(
            onClick = onBack,
            enabled = !state.busy,
            modifier = Modifier.testTag("setpw.back"),
            content = SetPasswordScreenSlots.backLabel,
        )
        if (state.busy) CircularProgressIndicator()
        ErrorText("setpw.error", state.setpwError)
    }
}
