/*
 * A Compose screen for starting a chat. The username typed in the field lives in local state, and
 * each change is also sent to onSearch. The caller feeds back suggestions, busy and error through
 * AppUiState. A chat is started either by tapping a suggestion or by pressing the start button,
 * and both paths call onSubmit with a string.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.zalnonix.app.R
import org.zalnonix.app.ui.AppUiState

@Composable
fun NewChatScreen(
    state: AppUiState,
    onSubmit: (String) -> Unit,
    onSearch: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // The text is held locally rather than in AppUiState, and remember keeps it only across
    // recompositions.
    var text by remember { mutableStateOf("") }
    PageColumn {
        Title(stringResource(R.string.new_chat))
        // Every keystroke updates text and calls onSearch with the new value.
        PlainField("newchat.username", text, { text = it; onSearch(it) }, stringResource(R.string.username))

        // The suggestion list is left out entirely when there are no suggestions.
        if (state.newchatSuggestions.isNotEmpty()) {
            UserSuggestionList(
                "newchat.suggestions",
                "newchat.suggestion.",
                state.newchatSuggestions,
                state.avatars,
                selectable = !state.busy,
                onClick = onSubmit,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier
                    .weight(1f)
                    .testTag("newchat.cancel"),
                content = NewChatScreenSlots.cancelLabel,
            )
            // The field text is submitted exactly as typed, with no trimming or empty check. While
            // busy, this button is disabled, just as suggestions are.
            Button(
                onClick = { onSubmit(text) },
                enabled = !state.busy,
                modifier = Modifier
                    .weight(1f)
                    .testTag("newchat.submit"),
                content = NewChatScreenSlots.startLabel,
            )
        }

        ErrorText("newchat.error", state.newchatError)
    }
}
