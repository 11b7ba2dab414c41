/*
 * Builds the smaller composables of an open chat: a sticker drawn from its emoji, a search hit
 * row, a group member row, the sticker grid, and the info bottom sheet. Each reads what it shows
 * from AppUiState, using LocalPalette for colours. Actions go back to the caller through callbacks
 * or straight to AppViewModel. InfoSheet keeps its own state for the member search text, the
 * picked usernames and the leave confirmation, and it shows member management only for an active
 * group.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mytg.api.v1.Api
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppUiState
import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.Fingerprint
import org.zalnonix.app.ui.MemberRow
import org.zalnonix.app.ui.media.Stickers
import org.zalnonix.app.ui.theme.LocalPalette

/** A sticker: no art ships, so it draws its emoji at [size] dp. */
@Composable
fun StickerImage(id: String, emoji: String, size: Int) {
    // The font is 70% of the box side. At size 96 the box is 96 dp and the glyph is 67.2 sp, so a
    // large font scale can make it overflow the box.
    Box(Modifier.size(size.dp), contentAlignment = Alignment.Center) { Text(emoji, fontSize = (size * 0.7f).sp) }
}

/** One message found by the in-chat search: sender, time and text. */
@Composable
internal fun SearchResultRow(m: Api.Message, state: AppUiState) {
    val t = LocalPalette.current
    // My own messages show my username. Others show the sender, or the chat title when the sender
    // is empty. The same name keys the avatar lookup.
    val who = if (m.mine) state.username else m.sender.ifEmpty { state.currentTitle }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(who, state.avatars[who], 36.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row {
                // The weight lets the name take the leftover width and ellipsize, while the time
                // keeps its natural width.
                Text(who, Modifier.weight(1f), color = t.fg, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(listTime(m.sentTs), color = t.muted, fontSize = 12.sp)
            }
            Text(m.text, color = t.fg, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A group member with the short fingerprint; the creator may remove the others. */
@Composable
internal fun MemberItem(row: MemberRow, state: AppUiState, onRemove: (String) -> Unit) {
    val t = LocalPalette.current
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("chat.member.${row.username}"), verticalAlignment = Alignment.CenterVertically) {
        Avatar(row.username, state.avatars[row.username], 36.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(row.username, color = t.fg, fontWeight = FontWeight.SemiBold)
            // A member with no stored fingerprint passes "" to Fingerprint.short.
            Text(Fingerprint.short(state.fingerprints[row.username].orEmpty(), 4), color = t.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        // The remove button appears only for rows marked removable, and it hands the row's
        // username to onRemove.
        if (row.removable) TextButton(onClick = { onRemove(row.username) }, Modifier.testTag("chat.remove.${row.username}"), content = ChatScreenLambdas.removeButtonText)
    }
}

/** The sticker panel (pack "basic"). */
@Composable
internal fun EmojiPanel(onSticker: (String, String) -> Unit) {
    val items = Stickers.basic
    // The item content is rebuilt only when onSticker changes, so a new callback is not lost.
    val content = remember(onSticker) { EmojiPanelItemContent(items, onSticker) }
    // Adaptive(72.dp) fits as many columns of at least 72 dp as the width allows; 360 dp gives 5.
    // The height cap of 240 dp makes a larger pack scroll inside the panel.
    LazyVerticalGrid(GridCells.Adaptive(72.dp), Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
        // Items are keyed by sticker id, so the ids in Stickers.basic must be unique. Each item
        // spans one cell.
        items(
            items.size,
            EmojiPanelItemsKey({ (it as Stickers.Sticker).id }, items),
            EmojiPanelItemsSpan({ _, _ -> GridItemSpan(1) }, items),
            EmojiPanelItemsContentType(EmojiPanelItemsNullContentType, items),
        ) { content(this, it) }
    }
}

/** Members (group) or the peer's fingerprint (direct); adding members and leaving the group. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InfoSheet(state: AppUiState, vm: AppViewModel, onDismiss: () -> Unit) {
    val t = LocalPalette.current
    // leaving drives the confirmation dialog. text and picked hold the picker's query and chosen
    // usernames for as long as the sheet stays composed.
    var leaving by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf(emptyList<String>()) }
    // skipPartiallyExpanded opens the sheet fully, with no half-height stop.
    ModalBottomSheet(onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Title(state.currentTitle)
            // A direct chat shows only the peer fingerprint, looked up by the conversation id, and
            // return@Column ends the sheet content there.
            if (!state.currentIsGroup) {
                Text(Fingerprint.short(state.fingerprints[state.currentConvId].orEmpty(), 16), color = t.fg, fontFamily = FontFamily.Monospace)
                return@Column
            }
            Text(stringResource(R.string.members), color = t.muted)
            val members = state.members
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 280.dp)) {
                val item = InfoSheetMemberItem(members, state, vm)
                // Member rows are keyed by username.
                items(members.size, InfoSheetItemsKey({ (it as MemberRow).username }, members), InfoSheetItemsContentType(InfoSheetItemsNullContentType, members)) { item(this, it) }
            }
            // A group that is no longer active still lists its members, but offers no adding or
            // leaving.
            if (!state.currentGroupActive) return@Column
            MemberPicker(
                text, { text = it }, picked, { picked = it }, state.newchatSuggestions, state.avatars, state.busy, { vm.searchUsers(it) },
                "chat.addField", "chat.addList", "chat.addRow.", "chat.addChip.", stringResource(R.string.search_username),
                isMember = { u -> members.any { it.username == u } },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Cancel appears only while something is picked, and it clears both the picks and
                // the query.
                if (picked.isNotEmpty()) TextButton(onClick = { picked = emptyList(); text = "" }, content = ChatScreenLambdas.cancelButtonText)
                // The button is disabled while nothing is picked or state.busy is set. Picks and
                // query are cleared right after addMembers is called, without waiting for its
                // result.
                Button(onClick = { vm.addMembers(picked); picked = emptyList(); text = "" }, Modifier.testTag("chat.addMembers"), enabled = picked.isNotEmpty() && !state.busy) {
                    // The label shows the count: three picked users give add_n_members with 3.
                    Text(if (picked.isEmpty()) stringResource(R.string.add) else stringResource(R.string.add_n_members, picked.size))
                }
            }
            // This only raises the flag. The dialog below is composed outside the sheet.
            TextButton(onClick = { leaving = true }, Modifier.testTag("chat.leave"), content = ChatScreenLambdas.leaveGroupButtonText)
        }
    }
    if (leaving) {
        // Confirming calls leaveGroup and then onDismiss, which closes the sheet as well.
        // Dismissing only clears the flag.
        AlertDialog(
            onDismissRequest = { leaving = false },
            confirmButton = { TextButton(onClick = { leaving = false; vm.leaveGroup(); onDismiss() }, Modifier.testTag("chat.leaveConfirm"), content = ChatScreenLambdas.leaveGroupButtonText) },
            dismissButton = { TextButton(onClick = { leaving = false }, content = ChatScreenLambdas.cancelLeaveButtonText) },
            title = { Text(stringResource(R.string.leave_title)) },
            text = ChatScreenLambdas.leaveBodyText,
        )
    }
}
