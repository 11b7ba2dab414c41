/*
 * Draws the open conversation and wires its side effects. ChatScreen keeps the screen-local state:
 * the draft per conversation, the info sheet flag, the viewed image id, the message being saved,
 * and the recording flag. It hands that state to ChatHeader, MessageColumn, Composer and
 * ImageViewer. Effects tie chat visibility to the lifecycle, collect send failures, and poll
 * presence in direct chats. MessageBubble picks a body by message state and kind. Files are saved
 * through a CreateDocument launcher that remembers which message asked. Voice goes through the
 * shared VoiceRecorder and the process-wide VoicePlayer.
 */
package org.zalnonix.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mytg.api.v1.Api
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppUiState
import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.PresenceText
import org.zalnonix.app.ui.media.VoicePlayer
import org.zalnonix.app.ui.media.VoiceRecorder
import org.zalnonix.app.ui.theme.LocalPalette

/** The open conversation: header (or the search bar), messages (or the results), composer. */
@Composable
fun ChatScreen(state: AppUiState, vm: AppViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val t = LocalPalette.current
    // Keying on the conversation id gives each chat a fresh empty draft when the user switches
    // chats.
    val input = remember(state.currentConvId) { mutableStateOf("") }
    var showInfo by remember { mutableStateOf(false) }
    var viewing by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf<Api.Message?>(null) }
    // recording is shared by the mic button's colour, the press handler in Composer and the
    // recorder's disposable.
    val recording = remember { mutableStateOf(false) }
    // One recorder lives per view model. Its callback sends the recorded PCM as a voice message.
    val recorder = remember(vm) { VoiceRecorder { vm.sendVoice(it) } }

    // The chat counts as visible (read receipts) only while resumed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect restarts when the lifecycle or vm changes. Only ON_RESUME and ON_PAUSE change
    // visibility; other events are ignored.
    DisposableEffect(lifecycle, vm) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) vm.setChatVisible(true) else if (e == Lifecycle.Event.ON_PAUSE) vm.setChatVisible(false)
        }
        lifecycle.addObserver(observer)
        // The returned disposable receives the same lifecycle, observer and vm for the effect's
        // teardown.
        LifecycleObserverDisposable(lifecycle, observer, vm)
    }
    DisposableEffect(recorder) { VoiceRecorderDisposable(recorder, recording) }
    // The collection restarts for each conversation, so the collector always carries the current
    // conversation id and draft.
    LaunchedEffect(state.currentConvId) { vm.sendFailed.collect(SendFailureCollector(state.currentConvId, input, input)) }
    // The effect is keyed on the group flag, so the loop below is relaunched when it changes.
    LaunchedEffect(state.currentConvId, state.currentIsGroup) {
        // state is the value captured at launch. In a direct chat this polls presence every
        // PRESENCE_REFRESH_MS until the effect is cancelled; in a group the body never runs.
        while (!state.currentIsGroup) { delay(AppViewModel.PRESENCE_REFRESH_MS); vm.refreshPresence() }
    }
    // saving is set before the launcher opens, so the result callback knows which message to
    // write. A null uri, from a cancelled picker, writes nothing.
    val saveDoc = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val m = saving
        if (uri != null && m != null) scope.launch { chatScreenSaveDoc(vm, m, ctx, uri) }
    }
    // The attachment's file name is the suggested document name.
    val onSaveAs: (Api.Message) -> Unit = { saving = it; saveDoc.launch(it.attachment.fileName) }
    // The query resets each time search opens or closes.
    var query by remember(state.searchActive) { mutableStateOf("") }

    // imePadding after safeDrawingPadding keeps the composer above the keyboard.
    Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(t.chatTop, t.chatBottom))).safeDrawingPadding().imePadding()) {
        if (state.searchActive) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { vm.closeSearch() }, content = ChatScreenLambdas.closeIcon)
                // Every keystroke both updates the field and starts a search.
                SearchField(query, { query = it; vm.search(it) }, stringResource(R.string.search_in_chat), "chat.searchField", Modifier.weight(1f))
            }
        } else {
            ChatHeader(state, vm) { showInfo = true }
        }
        if (state.chatError.isNotEmpty()) Text(state.chatError, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("chat.error"), color = MaterialTheme.colorScheme.error)
        if (state.searchActive) {
            val results = state.searchResults
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // Results are keyed by message id.
                items(results.size, ItemKey({ (it as Api.Message).msgId }, results), ItemContentType(NullContentType, results)) { SearchResultItem(results, state)(this, it) }
                // The empty note appears only for a non-blank query, so a blank search shows an
                // empty list.
                if (results.isEmpty() && query.isNotBlank()) item(content = ChatScreenLambdas.noResultsItem)
            }
            // Search mode hides the message list and the composer.
            return@Column
        }
        // Tapping an image stores its msgId in viewing, and the lookup at the end of ChatScreen
        // opens the viewer.
        MessageColumn(state, vm, Modifier.weight(1f), { viewing = it.msgId }, onSaveAs)
        // A group the user has left shows a notice instead of the composer. A direct chat that
        // cannot send shows neither.
        if (state.canSend) {
            Composer(vm, input, recorder, recording)
        } else if (state.currentIsGroup) {
            Text(stringResource(R.string.no_longer_member), Modifier.fillMaxWidth().background(t.window).padding(16.dp).testTag("chat.noLonger"), color = t.muted)
        }
    }
    if (showInfo) InfoSheet(state, vm) { showInfo = false }
    // The viewer is shown only while a message with the stored id is in state.messages, so it
    // disappears if that message leaves the list. onClose clears the id.
    state.messages.firstOrNull { it.msgId == viewing }?.let { ImageViewer(it, state, vm, onSaveAs) { viewing = "" } }
}

@Composable
private fun ChatHeader(state: AppUiState, vm: AppViewModel, onInfo: () -> Unit) {
    val t = LocalPalette.current
    var more by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().background(t.window).padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { vm.closeConversation() }, content = ChatScreenLambdas.backIcon)
        // Groups always get a null image. A direct chat's avatar is looked up by the conversation
        // id.
        Avatar(state.currentTitle, if (state.currentIsGroup) null else state.avatars[state.currentConvId], 40.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f).clickable(onClick = onInfo)) {
            Text(state.currentTitle, color = t.fg, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A group subtitle counts members. A direct chat maps presence to a string, and any
            // value not listed falls to presence_unknown.
            val sub = if (state.currentIsGroup) {
                stringResource(R.string.members_count, state.members.size)
            } else {
                stringResource(
                    when (state.presence) {
                        PresenceText.ONLINE -> R.string.presence_online
                        PresenceText.RECENTLY -> R.string.presence_recently
                        PresenceText.WEEK -> R.string.presence_week
                        PresenceText.LONG_AGO -> R.string.presence_long_ago
                        else -> R.string.presence_unknown
                    },
                )
            }
            // The online colour is used only in a direct chat whose presence is ONLINE.
            Text(sub, color = if (state.presence == PresenceText.ONLINE && !state.currentIsGroup) t.online else t.muted, fontSize = 12.sp)
        }
        // While the group has a call, the button joins it.
        if (state.currentGroupCall) {
            // Both variants call startCall with the same test tag; only the button style differs.
            TextButton(onClick = { vm.startCall() }, Modifier.testTag("chat.call"), content = ChatScreenLambdas.joinCallButtonText)
        } else {
            IconButton(onClick = { vm.startCall() }, Modifier.testTag("chat.call"), content = ChatScreenLambdas.callIcon)
        }
        IconButton(onClick = { vm.openSearch() }, Modifier.testTag("chat.search"), content = ChatScreenLambdas.searchIcon)
        IconButton(onClick = onInfo, Modifier.testTag("chat.info"), content = ChatScreenLambdas.infoIcon)
        // The Box anchors the dropdown to the overflow button.
        Box {
            IconButton(onClick = { more = true }, content = ChatScreenLambdas.moreIcon)
            DropdownMenu(more, { more = false }) {
                // The menu repeats the search and info actions; each closes the menu first.
                DropdownMenuItem(text = ChatScreenLambdas.searchInChatText, onClick = { more = false; vm.openSearch() })
                DropdownMenuItem(text = ChatScreenLambdas.infoText, onClick = { more = false; onInfo() })
            }
        }
    }
}

/** Messages in order, a date separator before each new day, scrolled to the newest. */
@Composable
private fun MessageColumn(state: AppUiState, vm: AppViewModel, modifier: Modifier, onOpen: (Api.Message) -> Unit, onSaveAs: (Api.Message) -> Unit) {
    // Rebuilt only when the message list changes. Messages on Mon, Mon and Tue give [Mon, m1, m2,
    // Tue, m3]. A day is compared only with the previous one, so messages must arrive in time
    // order, or a day would repeat with the same row key.
    val rows = remember(state.messages) {
        val out = ArrayList<Any>()
        var day: LocalDate? = null
        for (m in state.messages) {
            val d = dayOf(m.sentTs)
            if (d != day) { out.add(d); day = d }
            out.add(m)
        }
        out
    }
    val list = rememberLazyListState()
    // Keyed on the row count, separators included, so any added row scrolls to the newest. The
    // first composition also jumps to the end.
    LaunchedEffect(rows.size) { if (rows.isNotEmpty()) list.scrollToItem(rows.lastIndex) }
    LazyColumn(modifier.fillMaxWidth(), list) {
        // Message rows use msgId as key, and separator rows use the date's string form.
        items(rows.size, ItemKeyFunction({ if (it is Api.Message) it.msgId else it.toString() }, rows), ItemContentTypeFunction(NullItemContentType, rows)) { i ->
            when (val r = rows[i]) {
                is Api.Message -> MessageBubble(r, state, vm, onOpen, onSaveAs)
                is LocalDate -> Box(Modifier.fillMaxWidth().padding(6.dp), contentAlignment = Alignment.Center) { Pill(dayLabel(r)) }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(m: Api.Message, state: AppUiState, vm: AppViewModel, onOpen: (Api.Message) -> Unit, onSaveAs: (Api.Message) -> Unit) {
    val t = LocalPalette.current
    val clipboard = LocalClipboardManager.current
    var menu by remember { mutableStateOf(false) }
    val fg = if (m.mine) t.onMine else t.onTheirs
    // An undecryptable message or an expired attachment gets neither the tap nor the long-press
    // action.
    val usable = !m.undecryptable && !m.attachment.expired
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp), horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start) {
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp)).background(if (m.mine) t.mine else t.theirs)
                .combinedClickable(
                    onClick = { if (usable && m.kind == Api.MessageKind.MSG_IMAGE) onOpen(m) },
                    onLongClick = { if (usable && m.kind == Api.MessageKind.MSG_TEXT) menu = true },
                )
                .padding(horizontal = 10.dp, vertical = 6.dp).testTag("chat.msg.${m.msgId}"),
        ) {
            // The sender is shown only on other people's messages in groups.
            if (state.currentIsGroup && !m.mine) Text(m.sender, color = t.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Order matters here: undecryptable and expired win over the kind, and any kind not
            // listed shows its text.
            when {
                m.undecryptable -> Text(stringResource(R.string.undecryptable), color = fg, fontStyle = FontStyle.Italic)
                m.attachment.expired -> Text(stringResource(R.string.attachment_expired), color = fg, fontStyle = FontStyle.Italic)
                m.kind == Api.MessageKind.MSG_IMAGE -> ImageBody(m, vm, fg)
                m.kind == Api.MessageKind.MSG_FILE -> FileBody(m, state, vm, fg, onSaveAs)
                m.kind == Api.MessageKind.MSG_VOICE -> VoiceBody(m, vm, fg)
                // A sticker's emoji travels in the text field and is drawn at 96.
                m.kind == Api.MessageKind.MSG_STICKER -> StickerImage(m.stickerId, m.text, 96)
                else -> Text(m.text, color = fg)
            }
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                Text(clockTime(m.sentTs), color = fg.copy(alpha = 0.7f), fontSize = 11.sp)
                // Status ticks appear only on my own messages.
                if (m.mine) { Spacer(Modifier.width(4.dp)); StatusTicks(m.status, fg) }
            }
            // The copy menu is composed inside the bubble, so it opens anchored to it.
            DropdownMenu(menu, { menu = false }) {
                DropdownMenuItem(text = ChatScreenLambdas.copyText, onClick = { menu = false; clipboard.setText(AnnotatedString(m.text)) })
            }
        }
    }
}

/** The thumbnail, or the full image (at most 1280 px) once downloaded; a tap opens the viewer. */
@Composable
private fun ImageBody(m: Api.Message, vm: AppViewModel, fg: Color) {
    val a = m.attachment
    // Keyed on downloaded, so finishing a download reruns this and swaps the thumbnail for the
    // full image.
    val img by produceState<ImageBitmap?>(null, m.msgId, a.downloaded) {
        // A downloaded image reads its bytes from the view model; otherwise the thumbnail inside
        // the message is used.
        val bytes = if (a.downloaded) vm.attachment(m.msgId)?.data?.toByteArray() else a.thumbnail.toByteArray()
        // Decoding runs on Dispatchers.Default. Null or empty bytes leave img null.
        bytes?.takeIf { it.isNotEmpty() }?.let { b -> withContext(Dispatchers.Default) { decodeFullImage(b) } }?.let { value = it }
    }
    img?.let { Image(it, null, Modifier.widthIn(max = 260.dp).heightIn(max = 320.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Fit) }
        ?: Box(Modifier.size(160.dp, 120.dp))
    if (m.text.isNotEmpty()) Text(m.text, color = fg)
}

/** Name and size; download with progress, then save-as. */
@Composable
private fun FileBody(m: Api.Message, state: AppUiState, vm: AppViewModel, fg: Color, onSaveAs: (Api.Message) -> Unit) {
    val a = m.attachment
    Text(a.fileName, color = fg, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    Text(sizeText(a.size), color = fg.copy(alpha = 0.7f), fontSize = 12.sp)
    // A progress entry wins over the downloaded flag, so a running download always shows its bar.
    val p = state.progress[m.msgId]
    when {
        p != null -> LinearProgressIndicator(progress = { p }, modifier = Modifier.width(160.dp).padding(vertical = 6.dp))
        // Save-as is offered only after the download; before that the button starts one.
        a.downloaded -> TextButton(onClick = { onSaveAs(m) }, Modifier.testTag("chat.saveAs.${m.msgId}"), content = ChatScreenLambdas.saveAsButtonText)
        else -> TextButton(onClick = { vm.download(m.msgId) }, Modifier.testTag("chat.download.${m.msgId}")) { Text(stringResource(R.string.download)) }
    }
}

@Composable
private fun VoiceBody(m: Api.Message, vm: AppViewModel, fg: Color) {
    val scope = rememberCoroutineScope()
    // Each bubble tracks its own playing flag.
    val playing = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // VoicePlayer.stop halts whatever is playing, not only this message. Otherwise
        // playVoiceMessage runs in this composable's scope with the flag.
        TextButton(onClick = { if (playing.value) VoicePlayer.stop() else scope.launch { playVoiceMessage(vm, m, playing) } }, Modifier.testTag("chat.play.${m.msgId}")) {
            Text(stringResource(if (playing.value) R.string.stop else R.string.play))
        }
        Text(durationText(m.durationMs), color = fg, fontSize = 13.sp)
    }
}

@Composable
private fun Composer(vm: AppViewModel, input: MutableState<String>, recorder: VoiceRecorder, recording: MutableState<Boolean>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val t = LocalPalette.current
    var attach by remember { mutableStateOf(false) }
    var stickers by remember { mutableStateOf(false) }
    // GetContent yields a null uri when the user cancels, and nothing is uploaded.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { PickedImageUpload(vm, ctx, uri).send() }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { PickedFileUpload(vm, ctx, uri).send() }
    }
    // A grant does nothing by itself; the user presses the mic again to record. A denial reports
    // an error in the chat.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) vm.reportChatError(ctx.getString(R.string.err_mic_permission))
    }
    Row(Modifier.fillMaxWidth().background(t.window).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box {
            IconButton(onClick = { attach = true }, Modifier.testTag("chat.attach"), content = ChatScreenLambdas.attachEmoji)
            DropdownMenu(attach, { attach = false }) {
                DropdownMenuItem(text = ChatScreenLambdas.attachPhotoText, onClick = { attach = false; pickImage.launch("image/*") }, Modifier.testTag("chat.attachPhoto"))
                DropdownMenuItem(text = ChatScreenLambdas.attachFileText, onClick = { attach = false; pickFile.launch("*/*") }, Modifier.testTag("chat.attachFile"))
            }
        }
        IconButton(onClick = { stickers = !stickers }, Modifier.testTag("chat.stickers")) { Icon(Icons.Filled.Face, stringResource(R.string.kind_sticker)) }
        TextField(
            input.value, { input.value = it }, Modifier.weight(1f).testTag("chat.input"),
            placeholder = ChatScreenLambdas.messagePlaceholderText, maxLines = 5, shape = RoundedCornerShape(22.dp),
            colors = TextFieldDefaults.colors(focusedContainerColor = t.field, unfocusedContainerColor = t.field, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
        )
        // Send shows only for a non-blank draft. The draft is cleared before sendText and sent
        // untrimmed.
        if (input.value.isNotBlank()) {
            Button(onClick = { val text = input.value; input.value = ""; vm.sendText(text) }, Modifier.padding(start = 4.dp).testTag("chat.send"), content = ChatScreenLambdas.sendButtonText)
        } else {
            // Hold to record; releasing sends, a cancelled press drops the recording.
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(if (recording.value) t.danger else Color.Transparent).testTag("chat.mic")
                    .pointerInput(recorder) {
                        // onPress runs for each press, so a press without permission only asks for
                        // it, and a press whose recorder fails to start only reports the error.
                        detectTapGestures(onPress = {
                            if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                askMic.launch(Manifest.permission.RECORD_AUDIO)
                            } else if (!recorder.start()) {
                                vm.reportChatError(ctx.getString(R.string.err_mic))
                            } else {
                                recording.value = true
                                // tryAwaitRelease is true when the finger lifts and false when the
                                // press is cancelled. stop(send) therefore sends the recording on
                                // release and drops it on cancel.
                                val send = tryAwaitRelease()
                                recorder.stop(send)
                                // The flag is cleared after stop, which waits up to 500 ms for the
                                // recording thread.
                                recording.value = false
                            }
                        })
                    },
                contentAlignment = Alignment.Center,
                content = { ChatScreenLambdas.micEmoji() },
            )
        }
    }
    // The panel stays open after a sticker is sent; only the sticker button toggles it.
    if (stickers) EmojiPanel { id, emoji -> vm.sendSticker(id, emoji) }
}

/** Full-screen image (at most 2560 px), downloaded first when needed, with save-as. */
@Composable
private fun ImageViewer(m: Api.Message, state: AppUiState, vm: AppViewModel, onSaveAs: (Api.Message) -> Unit, onClose: () -> Unit) {
    // Keyed on downloaded, so this reruns when the download finishes and then decodes the full
    // image.
    val img by produceState<ImageBitmap?>(null, m.msgId, m.attachment.downloaded) {
        if (!m.attachment.downloaded) {
            // A download starts only if none is in progress, meaning no progress entry exists for
            // this message.
            if (m.msgId !in state.progress) vm.download(m.msgId)
        } else {
            // Decoding runs on Dispatchers.Default. Missing data leaves the black background with
            // only the buttons.
            vm.attachment(m.msgId)?.data?.toByteArray()?.let { b -> withContext(Dispatchers.Default) { decodeViewerImage(b) } }?.let { value = it }
        }
    }
    // usePlatformDefaultWidth = false lets the dialog fill the screen.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).testTag("chat.viewer")) {
            img?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            IconButton(onClick = onClose, Modifier.align(Alignment.TopStart), content = ChatScreenLambdas.closeWhiteIcon)
            // Save-as appears only once the attachment is downloaded.
            if (m.attachment.downloaded) TextButton(onClick = { onSaveAs(m) }, Modifier.align(Alignment.TopEnd).testTag("chat.viewerSave"), content = ChatScreenLambdas.saveAsWhiteText)
        }
    }
}
