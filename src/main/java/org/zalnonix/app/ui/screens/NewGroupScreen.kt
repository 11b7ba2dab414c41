/*
 * Shows a screen for creating a group, keeping the title, the member search text and the picked
 * members in local remembered state. MemberPicker reads and updates that state through callbacks,
 * while its suggestions, avatars and busy flag come from the caller's AppUiState. Submit sends the
 * title plus the result of MemberPick.collect over the picked list and the remaining search text,
 * and cancel only calls onCancel.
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
import org.zalnonix.app.ui.MemberPick

@Composable
fun NewGroupScreen(
    state: AppUiState,
    onSubmit: (title: String, members: List<String>) -> Unit,
    onSearch: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Held with remember rather than rememberSaveable, so these values are not restored after the
    // activity is recreated.
    var title by remember { mutableStateOf("") }
    var input by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf(listOf<String>()) }

    PageColumn {
        Title(stringResource(R.string.new_group))
        PlainField("newgroup.name", title, { title = it }, stringResource(R.string.group_name))
        // Typing updates only the local input, and searching is delegated to onSearch.
        MemberPicker(
            text = input,
            onTextChange = { input = it },
            selected = picked,
            onSelectedChange = { picked = it },
            suggestions = state.newchatSuggestions,
            avatars = state.avatars,
            busy = state.busy,
            onSearch = onSearch,
            fieldTag = "newgroup.members",
            listTag = "newgroup.suggestions",
            rowPrefix = "newgroup.suggestion.",
            chipPrefix = "newgroup.chip.",
            placeholder = stringResource(R.string.newgroup_members_hint),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.weight(1f).testTag("newgroup.cancel"),
                content = NewGroupScreenSlots.cancelLabel,
            )
            // Only submit is disabled while busy, and the title is passed on even when empty.
            Button(
                onClick = { onSubmit(title, MemberPick.collect(picked, input)) },
                enabled = !state.busy,
                modifier = Modifier.weight(1f).testTag("newgroup.submit"),
                content = NewGroupScreenSlots.createLabel,
            )
        }
        // The error comes from state, not from local checks.
        ErrorText("newgroup.error", state.newgroupError)
    }
}
