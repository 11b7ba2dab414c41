package org.zalnonix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalnonix.app.R
import org.zalnonix.app.ui.MemberPick

/**
 * List of user suggestions in a card. Each row shows the avatar, the name with the
 * query highlighted, and a caller-supplied trailing slot. When [maxHeight] is set the
 * list is capped to that height and scrolls.
 */
@Composable
fun UserSuggestionList(
    tag: String,
    rowPrefix: String,
    users: List<String>,
    avatars: Map<String, ByteArray>,
    selectable: Boolean,
    onClick: (String) -> Unit,
    query: String = "",
    maxHeight: Dp? = null,
    isEnabled: (String) -> Boolean = { true },
    trailing: @Composable RowScope.(String) -> Unit = MemberPickerSlots.emptyTrailing,
) {
    val base = Modifier.fillMaxWidth().testTag(tag)
    Surface(
        modifier = if (maxHeight != null) base.heightIn(max = maxHeight) else base,
        shape = RoundedCornerShape(12.dp),
        tonalElevation = 2.dp,
        shadowElevation = 2.dp,
    ) {
        // The list scrolls only when a cap is set. Without maxHeight the column takes its full
        // content height.
        Column(if (maxHeight != null) Modifier.verticalScroll(rememberScrollState()) else Modifier) {
            users.forEachIndexed { index, user ->
                if (index > 0) {
                    // The 64dp indent equals 12dp row padding plus the 40dp avatar plus 12dp
                    // spacing, so the divider starts under the name rather than under the avatar.
                    HorizontalDivider(Modifier.padding(start = 64.dp))
                }
                // This is evaluated once per row, and the same value drives clickability, avatar
                // alpha and text colour, so they cannot disagree.
                val enabled = isEnabled(user)
                // A row is clickable only when the whole list is selectable and this user is
                // enabled. Passing selectable = false disables every row at once.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = selectable && enabled) { onClick(user) }
                        .testTag(rowPrefix + user)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // disabled rows are dimmed rather than hidden
                    Avatar(user, avatars[user], 40.dp, if (enabled) Modifier else Modifier.alpha(0.5f))
                    Text(
                        highlight(user, query),
                        modifier = Modifier.weight(1f),
                        color = if (enabled) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    trailing(user)
                }
            }
        }
    }
}

/** Bolds the first case-insensitive occurrence of the trimmed [query] in [name]. */
@Composable
private fun highlight(name: String, query: String): AnnotatedString {
    val needle = query.trim()
    // The match ignores case one character at a time, so it does not depend on the device
    // language and its offsets are those of name. A blank needle never matches, so an empty query
    // leaves the name plain.
    val start = if (needle.isNotEmpty()) name.indexOf(needle, ignoreCase = true) else -1
    // For example, name "Alice" with query " LI " gives needle "LI" and start 1, so the result is
    // "A", then "li" in bold, then "ce".
    if (start < 0) return AnnotatedString(name)
    val color = MaterialTheme.colorScheme.primary
    return buildAnnotatedString {
        append(name.substring(0, start))
        withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) {
            // The bold span covers exactly needle.length characters starting at the match, and the
            // rest of the name is appended after it.
            append(name.substring(start, start + needle.length))
        }
        append(name.substring(start + needle.length))
    }
}

/**
 * Member picker: selected users are shown as chips above a text field, and the
 * suggestion list for the last typed segment is shown below it. Pressing Done
 * commits the typed text, or calls [onSubmitEmpty] when the field is blank.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MemberPicker(
    text: String,
    onTextChange: (String) -> Unit,
    selected: List<String>,
    onSelectedChange: (List<String>) -> Unit,
    suggestions: List<String>,
    avatars: Map<String, ByteArray>,
    busy: Boolean,
    onSearch: (String) -> Unit,
    fieldTag: String,
    listTag: String,
    rowPrefix: String,
    chipPrefix: String,
    placeholder: String,
    isMember: (String) -> Boolean = { false },
    onSubmitEmpty: () -> Unit = {},
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (selected.isNotEmpty()) {
            // FlowRow wraps the chips onto further lines when they do not fit in one row.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                selected.forEach { user ->
                    InputChip(
                        selected = false,
                        onClick = { onSelectedChange(MemberPick.toggle(selected, user)) },
                        label = {
                            Text(user, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        // tapping a chip removes it, like a suggestion row
                        modifier = Modifier.testTag(chipPrefix + user),
                        avatar = { Avatar(user, avatars[user], 24.dp) },
                        trailingIcon = MemberPickerSlots.removeIcon,
                    )
                }
            }
        }
        // Each edit reports the full text upward but searches only on its last segment, so earlier
        // entries in the field do not narrow the suggestions.
        OutlinedTextField(
            value = text,
            onValueChange = {
                onTextChange(it)
                onSearch(MemberPick.lastSegment(it))
            },
            modifier = Modifier.fillMaxWidth().testTag(fieldTag),
            singleLine = true,
            placeholder = { Text(placeholder) },
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done,
            ),
            // Done on a blank field submits; otherwise the typed text is committed
            keyboardActions = KeyboardActions(
                onDone = {
                    if (text.isBlank()) {
                        onSubmitEmpty()
                    } else {
                        // The commit uses the text value from the current composition. The field
                        // and search are reset only after the new selection has been passed on.
                        onSelectedChange(MemberPick.commitTyped(selected, text, isMember))
                        onTextChange("")
                        // An empty search query resets the suggestion source after a commit.
                        onSearch("")
                    }
                },
            ),
        )
        // Suggestions stay hidden while the field is blank, even if the last search left results
        // behind.
        if (suggestions.isNotEmpty() && text.isNotBlank()) {
            UserSuggestionList(
                tag = listTag,
                rowPrefix = rowPrefix,
                users = suggestions,
                avatars = avatars,
                selectable = !busy,
                onClick = { onSelectedChange(MemberPick.toggle(selected, it)) },
                query = MemberPick.lastSegment(text),
                maxHeight = 240.dp,
                // existing members are shown, dimmed, and not selectable
                isEnabled = { !isMember(it) },
                // members get a label, everyone else a checkbox reflecting the selection
                trailing = { u ->
                    if (isMember(u)) {
                        Text(
                            stringResource(R.string.already_member),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        // A null onCheckedChange leaves the checkbox as display only. Selection
                        // changes only through the row click, so the checkbox just mirrors whether
                        // the user is in selected.
                        Checkbox(checked = u in selected, onCheckedChange = null)
                    }
                },
            )
        }
    }
}
