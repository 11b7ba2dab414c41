package org.zalnonix.app.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mytg.api.v1.Api
import org.zalnonix.app.R

class AppViewModel(application: Application) : ViewModel() {
    private val strings = Strings(application)
    private val _state = MutableStateFlow(AppUiState())
    private var searchSeq: Long = 0
    private var subPageSeq: Long = 0
    private var searchJob: Job? = null

    private var chatVisible = false
    private var busyCount = 0
    private fun cancelUserSearch() {
        // Bumping searchSeq makes results from any search still in flight stale.
        searchJob?.cancel(); searchJob = null; searchSeq++
        if (_state.value.newchatSuggestions.isNotEmpty()) _state.update { it.copy(newchatSuggestions = emptyList()) }
    }
    fun startDirect(username: String) {
        val u = username.trim()
        if (u.isEmpty()) { _state.update { it.copy(usernameError = strings.get(R.string.username_required)) }; return }
        _state.update { it.copy(usernameError = "") }
        // Replies are dropped if the sub page was closed or reopened, or the page left MAIN,
        // before they arrive.
        val seq = subPageSeq
        send(Api.Command.newBuilder().setStartDirect(Api.StartDirect.newBuilder().setUsername(u)).build()) { r ->
            if (_state.value.page != Page.MAIN || subPageSeq != seq) return@send
            if (r.error == Api.ApiError.API_OK && r.hasConversation()) openCreated(r.conversation)
            else _state.update { it.copy(usernameError = errorText(r)) }
        }
    }
    fun createGroup(name: String, membersCsv: String) = createGroup(name, parseMembers(membersCsv))
    fun createGroup(name: String, members: List<String>) {
        val n = name.trim()
        if (n.isEmpty()) { _state.update { it.copy(groupNameError = strings.get(R.string.group_name_required)) }; return }
        val list = members.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        _state.update { it.copy(groupNameError = "") }
        // This capture has the same role as in startDirect: a stale reply must not open a
        // conversation or set an error.
        val seq = subPageSeq
        send(Api.Command.newBuilder().setCreateGroup(Api.CreateGroup.newBuilder().setName(n).addAllMembers(list)).build()) { r ->
            if (_state.value.page != Page.MAIN || subPageSeq != seq) return@send
            if (r.error == Api.ApiError.API_OK && r.hasConversation()) openCreated(r.conversation)
            else _state.update { it.copy(groupNameError = errorText(r)) }
        }
    }

    private fun openCreated(c: Api.Conversation) {
        // The list is updated first, so the new conversation is present when it is opened.
        _state.update { it.copy(conversations = ConvList.upsert(it.conversations, c)) }
        closeSubPage()
        openConversation(c.convId)
    }

    private fun sendGroupCommand(cmd: Api.Command) {
        // The reply is ignored if a different conversation is open by the time it arrives.
        val owner = _state.value.currentConvId
        send(cmd) { r ->
            if (owner != _state.value.currentConvId) return@send
            if (r.error != Api.ApiError.API_OK) { _state.update { it.copy(subPageError = errorText(r)) }; return@send }
            _state.update { it.copy(subPageError = "") }
            refreshGroup()
        }
    }
    fun addMember(username: String) {
        val u = username.trim(); val s = _state.value
        if (u.isEmpty() || s.currentConvId.isEmpty() || !s.currentIsGroup) return
        sendGroupCommand(Api.Command.newBuilder().setAddMember(Api.AddMember.newBuilder().setGroupId(s.currentConvId).setUsername(u)).build())
    }
    fun addMembers(usernames: List<String>) {
        val s = _state.value
        if (s.currentConvId.isEmpty() || !s.currentIsGroup) return
        val owner = s.currentConvId
        val current = s.members.map { it.username }.toSet()
        // Names already in the group are skipped, and duplicates are removed, so "a, a, b" with
        // "a" present sends only "b".
        val list = usernames.map { it.trim() }.filter { it.isNotEmpty() && it !in current }.distinct()
        if (list.isEmpty()) return
        // busyCount lets overlapping batches share one busy flag. The first one sets it, and only
        // the last to finish clears it in the finally block.
        if (busyCount++ == 0) _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                // Adds run one at a time. The loop stops as soon as the user switches to another
                // conversation, so the rest of the batch for the old group is dropped.
                list.forEach { u ->
                    if (owner != _state.value.currentConvId) return@launch
                    sendAwait(Api.Command.newBuilder().setAddMember(Api.AddMember.newBuilder().setGroupId(owner).setUsername(u)).build())
                }
                if (owner == _state.value.currentConvId) refreshGroup()
            } finally { if (--busyCount == 0) _state.update { it.copy(busy = false) } }
        }
    }
    fun removeMember(username: String) {
        val u = username; val s = _state.value
        if (u.isEmpty() || s.currentConvId.isEmpty() || !s.currentIsGroup) return
        sendGroupCommand(Api.Command.newBuilder().setRemoveMember(Api.RemoveMember.newBuilder().setGroupId(s.currentConvId).setUsername(u)).build())
    }
    fun leaveGroup() {
        val s = _state.value
        if (s.currentConvId.isEmpty() || !s.currentIsGroup) return
        sendGroupCommand(Api.Command.newBuilder().setLeaveGroup(Api.LeaveGroup.newBuilder().setGroupId(s.currentConvId)).build())
    }

    // Reports the active chat as read once it becomes visible.
    fun setChatVisible(visible: Boolean) {
        // Only a change in visibility can trigger markRead.
        if (chatVisible == visible) return
        chatVisible = visible
        if (visible) markRead()
    }
    private fun markRead() {
        val s = _state.value
        if (!chatVisible || s.page != Page.MAIN || s.currentConvId.isEmpty() || s.subPage != SubPage.NONE) return
        val owner = s.currentConvId
        // Skip only when the local sidebar signal AND the in-memory messages agree everything is read.
        val sidebarNone = s.conversations.firstOrNull { it.convId == owner }?.let { it.unread <= 0 } ?: false
        // With no messages loaded, or when the last message is our own, the messages count as
        // seen.
        val messagesSeen = s.messages.lastOrNull()?.let { it.mine } != false
        if (sidebarNone && messagesSeen) return
        send(Api.Command.newBuilder().setMarkRead(Api.MarkRead.newBuilder().setConvId(owner)).build(), false, null)
    }

    // Presence is only queried for direct chats.
    private fun startPresence(convId: String, kind: String) { if (kind == "direct") queryPresence(convId) }
    fun refreshPresence() {
        val s = _state.value
        if (s.currentConvId.isNotEmpty() && !s.currentIsGroup) queryPresence(s.currentConvId)
    }
    private fun queryPresence(convId: String) {
        if (!_state.value.connected) return
        send(Api.Command.newBuilder().setGetPresence(Api.GetPresence.newBuilder().addUsernames(convId)).build(), false) { r ->
            if (convId == _state.value.currentConvId && r.error == Api.ApiError.API_OK && r.hasPresence()) {
                // The conversation id is sent as the username and matched against the reply's
                // items.
                val item = r.presence.itemsList.firstOrNull { it.username == convId } ?: return@send
                _state.update { it.copy(presenceText = PresenceText.of(item.state)) }
            }
        }
    }

}
