/*
 * Builds the app's main screen by picking exactly one view from the UI state, in a fixed order: a
 * visible call, then an open sub-page, then an open chat, and finally the conversation list. The
 * list view wraps a modal drawer around a search bar, status lines, notices and a lazily built
 * list of conversations, plus a floating new-chat button. All user actions are forwarded to the
 * view model, and the search query is the only state held locally. Helper functions format each
 * row: the filtering, the last-message preview, the unread badge and the hidden status texts that
 * tests read.
 */
package org.zalnonix.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import mytg.api.v1.Api
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppUiState
import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.ConvRow
import org.zalnonix.app.ui.SubPage
import org.zalnonix.app.ui.theme.LocalPalette

/**
 * Routes between the call screen, the sub-pages, an open chat and the conversation list.
 */
@Composable
fun MainScreen(
    state: AppUiState,
    vm: AppViewModel,
    onLanguageChanged: () -> Unit,
) {
    // The call check comes first and returns early, so an active call hides every sub-page and
    // chat until the call is no longer visible.
    if (state.call.visible) {
        CallScreen(state, vm)
        return
    }

    // Each sub-page registers its own back handler, which closes the sub-page, and then returns
    // early. An open chat underneath stays in state but is not shown until the sub-page closes.
    when (state.subPage) {
        SubPage.NEWCHAT -> { BackHandler(onBack = { vm.closeSubPage() }); NewChatScreen(state, { vm.startDirect(it) }, { vm.searchUsers(it) }, { vm.closeSubPage() }) ; return }
        SubPage.NEWGROUP -> { BackHandler(onBack = { vm.closeSubPage() }); NewGroupScreen(state, { name, members -> vm.createGroup(name, members) }, { vm.searchUsers(it) }, { vm.closeSubPage() }) ; return }
        SubPage.DEVICES -> { BackHandler(onBack = { vm.closeSubPage() }); DevicesScreen(state, { id, password -> vm.removeDevice(id, password) }, { vm.closeSubPage() }) ; return }
        SubPage.SETTINGS -> { BackHandler(onBack = { vm.closeSubPage() }); SettingsScreen(state, vm, onLanguageChanged) ; return }
        SubPage.NONE -> {}
    }
    // A non-empty conversation id means a chat is open. Back closes the conversation rather than
    // leaving the screen; the list shows only when the id is empty.
    if (state.currentConvId.isNotEmpty()) {
        BackHandler(onBack = { vm.closeConversation() })
        ChatScreen(state, vm)
    } else ConversationListScreen(state, vm)
}

@Composable
private fun ConversationListScreen(state: AppUiState, vm: AppViewModel) {
    // The drawer state and coroutine scope are remembered per composition, so the drawer starts
    // closed whenever the list screen re-enters composition.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Back closes the open drawer first.
    if (drawerState.isOpen) {
        // The handler is composed only while the drawer is open, so with a closed drawer, back
        // falls through to whatever handler sits below.
        BackHandler { scope.launch { closeDrawer(drawerState) } }
    }
    // Drawer items start closing the drawer and then run their action.
    val closeThen: (() -> Unit) -> Unit = { task ->
        scope.launch { closeDrawer(drawerState) }
        task()
    }
    // Every drawer entry is routed through closeThen, so the drawer begins closing before the
    // chosen action changes the view model state.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(Modifier.widthIn(max = 300.dp)) {
                DrawerHeader(state)
                HorizontalDivider()
                // Each drawer item carries a test tag as its first argument, so the tags stay
                // stable even when the localized labels change.
                DrawerItem("drawer.newChat", Icons.Filled.Edit, stringResource(R.string.new_chat)) { closeThen(ShowNewChatAction(vm)) }
                DrawerItem("main.newGroup", Icons.Filled.Add, stringResource(R.string.new_group)) { closeThen(ShowNewGroupAction(vm)) }
                HorizontalDivider()
                DrawerItem("main.devices", Icons.Filled.Person, stringResource(R.string.devices)) { closeThen(ShowDevicesAction(vm)) }
                DrawerItem("main.settings", Icons.Filled.Settings, stringResource(R.string.settings)) { closeThen(ShowSettingsAction(vm)) }
                HorizontalDivider()
                DrawerItem("main.lock", Icons.Filled.Lock, stringResource(R.string.lock)) { closeThen(LockAction(vm)) }
            }
        }) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
                // The query lives inside the drawer content, so it is lost whenever this screen
                // leaves composition, such as when a chat or sub-page opens.
                var query by remember { mutableStateOf("") }
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Opening the drawer is a suspending animation, so it runs in the remembered
                    // scope instead of directly in the click callback.
                    IconButton(onClick = { scope.launch { openDrawer(drawerState) } }, modifier = Modifier.testTag("main.menu"), content = MainScreenSlots.menuIcon)
                    SearchField(value = query, onChange = { query = it }, placeholder = stringResource(R.string.search), tag = "main.search", modifier = Modifier.weight(1f))
                }
                ConnectionLine(state)
                MachineStatus(state)
                InsecureStoreNotice(state.insecureStore)
                // Remembering the action keyed on vm gives the notice the same callback object on
                // every recomposition, and a new one only if the view model changes.
                DeviceAlertNotice(state.deviceAlert, remember(vm) { DismissDeviceAlertAction(vm) })
                if (state.mainError.isNotEmpty()) Text(state.mainError, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("main.error"), color = MaterialTheme.colorScheme.error)
                // Filtering runs again on every recomposition, using the latest conversations from
                // state and the current query.
                val rows = filterConversations(state.conversations, query)
                LazyColumn(Modifier.fillMaxSize().testTag("main.convList")) {
                    // Items are keyed by convId, so the ids must be unique within the filtered
                    // rows. Stable keys also keep item state attached to the right conversation
                    // when the order changes.
                    items(rows.size, key = { rows[it].convId }) { ConversationItem(rows, state, vm, it) }
                    // The no-match row appears only for a non-blank query with no hits. An empty
                    // list with a blank query shows no row at all.
                    if (rows.isEmpty() && query.isNotBlank()) item(content = MainScreenSlots.noMatchRow)
                }
            }
            // Floating button for starting a new chat.
            FloatingActionButton(onClick = remember(vm) { ShowNewChatAction(vm) }, modifier = Modifier.align(Alignment.BottomEnd).safeDrawingPadding().padding(20.dp).testTag("main.newChat"), shape = CircleShape, containerColor = LocalPalette.current.primary, contentColor = LocalPalette.current.onPrimary, content = MainScreenSlots.newChatIcon)
        }
    }
}

// Matches the trimmed, lower-cased query against the title and the last message text.
fun filterConversations(rows: List<ConvRow>, query: String): List<ConvRow> {
    // For example, the query "  Bob " becomes "bob" and matches the title "Bobby". A query that is
    // empty or only whitespace returns the input list as it is, without filtering.
    val q = query.trim().lowercase()
    return if (q.isEmpty()) rows else rows.filter { it.title.lowercase().contains(q) || it.lastText.lowercase().contains(q) }
}

@Composable
private fun DrawerHeader(state: AppUiState) {
    // The header uses the palette's primary colour as its background and onPrimary for the text,
    // with the status line dimmed to 80% alpha.
    val t = LocalPalette.current
    Column(Modifier.fillMaxWidth().background(t.primary).padding(20.dp).testTag("main.profile"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The avatar is looked up by the user's own name, so the map may have no entry for it.
        Avatar(state.username, state.avatars[state.username], 56.dp)
        Text(state.username, color = t.onPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(stringResource(if (state.connected) R.string.connected else R.string.connecting), color = t.onPrimary.copy(alpha = 0.8f), fontSize = 13.sp)
    }
}

/**
 * selected is always false, so no drawer entry is ever shown as the current destination.
 */
@Composable
private fun DrawerItem(tag: String, icon: ImageVector, label: String, onClick: () -> Unit) {
    NavigationDrawerItem(label = { Text(label) }, selected = false, onClick = onClick, icon = { Icon(icon, contentDescription = null) }, modifier = Modifier.padding(horizontal = 8.dp).testTag(tag))
}

@Composable
private fun ConnectionLine(state: AppUiState) {
    // The branches are checked in order: being disconnected wins over any sync status. Sync
    // statuses are matched by prefix, so any value starting with "syncing" or "waiting" selects
    // its message.
    val text = when {
        !state.connected -> stringResource(R.string.connecting)
        state.syncStatus.startsWith("syncing") -> stringResource(R.string.syncing_history)
        state.syncStatus.startsWith("waiting") -> stringResource(R.string.waiting_other_device)
        else -> return
    }
    // The early return in the else branch means that when connected with any other sync status,
    // this function emits no text at all.
    Text(text, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp), color = LocalPalette.current.muted, fontSize = 12.sp)
}

/**
 * The row has zero height and zero alpha, so it takes no space and cannot be seen, yet its texts
 * stay in the tree with their tags.
 */
@Composable
private fun MachineStatus(state: AppUiState) = Row(Modifier.height(0.dp).alpha(0f)) {
    // Zero-height, transparent status texts, reachable by their test tags.
    Text(if (state.connected) "online" else "offline", modifier = Modifier.testTag("main.connection"))
    // The raw sync status is exposed unformatted, unlike the localized message that ConnectionLine
    // shows.
    Text(state.syncStatus, modifier = Modifier.testTag("main.syncStatus"))
}

@Composable
fun SearchField(value: String, onChange: (String) -> Unit, placeholder: String, tag: String, modifier: Modifier = Modifier) {
    // The field keeps the same container colour whether focused or not, and both indicator lines
    // are transparent, so no underline is drawn.
    val t = LocalPalette.current
    val shape = RoundedCornerShape(22.dp)
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.testTag(tag),
        singleLine = true,
        placeholder = { Text(placeholder) },
        leadingIcon = MainScreenSlots.searchIcon,
        shape = shape,
        colors = TextFieldDefaults.colors(focusedContainerColor = t.field, unfocusedContainerColor = t.field, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
    )
}

/**
 * A click reports the row's convId to onOpen, and each row gets a test tag built from that id.
 */
@Composable
internal fun ConversationRow(row: ConvRow, state: AppUiState, onOpen: (String) -> Unit) {
    val t = LocalPalette.current
    Row(Modifier.fillMaxWidth().clickable { onOpen(row.convId) }.padding(horizontal = 10.dp, vertical = 8.dp).testTag("main.conv.${row.convId}"), verticalAlignment = Alignment.CenterVertically) {
        // Group rows always pass a null avatar image, while direct chats look up an avatar by
        // conversation id.
        Avatar(row.title, if (row.isGroup) null else state.avatars[row.convId], 54.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (row.isGroup) { GroupGlyph(t.fg); Spacer(Modifier.width(4.dp)) }
                Text(row.title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Status ticks are drawn only when the last message is the user's own.
                if (row.lastMine) StatusTicks(row.lastStatus, t.primary)
                // A timestamp of zero or less hides the time together with its spacer.
                if (row.lastTs > 0) { Spacer(Modifier.width(4.dp)); Text(listTime(row.lastTs), color = t.muted, fontSize = 12.sp) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(lastLine(row, state.username), modifier = Modifier.weight(1f), color = t.muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (row.unread > 0) Box(Modifier.padding(start = 6.dp).clip(RoundedCornerShape(10.dp)).background(t.primary).padding(horizontal = 7.dp, vertical = 1.dp), contentAlignment = Alignment.Center) {
                    // The badge is capped: 1500 unread shows "999+", while exactly 999 shows
                    // "999". It is hidden when the count is zero or less.
                    Text(if (row.unread > 999) "999+" else row.unread.toString(), color = t.onPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

// Preview text of the last message, prefixed with its sender in groups.
@Composable
private fun lastLine(row: ConvRow, username: String): String {
    // Image and file previews lead with a localized kind label. An image with empty text shows
    // only the label, while a file always adds a space before its text, even when the text is
    // empty. Voice previews never include the text.
    val body = when (row.lastKind) {
        Api.MessageKind.MSG_IMAGE -> stringResource(R.string.kind_image) + (if (row.lastText.isNotEmpty()) " " + row.lastText else "")
        Api.MessageKind.MSG_FILE -> stringResource(R.string.kind_file) + " " + row.lastText
        Api.MessageKind.MSG_VOICE -> stringResource(R.string.kind_voice)
        Api.MessageKind.MSG_STICKER -> stringResource(R.string.kind_sticker) + " " + row.lastText
        else -> row.lastText
    }
    // Direct chats, and groups without a known sender, return the bare body with no prefix.
    if (!row.isGroup || row.lastSender.isEmpty()) return body
    // For example, in a group where lastSender is "ann" and the user's name is "ann", the prefix
    // is the localized "me" string, even if lastMine is false.
    val who = if (row.lastMine || row.lastSender == username) stringResource(R.string.me) else row.lastSender
    return "$who: $body"
}
