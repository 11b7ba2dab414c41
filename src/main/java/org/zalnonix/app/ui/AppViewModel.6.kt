package org.zalnonix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mytg.api.v1.Api
import org.zalnonix.app.R

class AppViewModel(
    private val strings: Strings,
) : ViewModel() {
    private var searchJob: Job? = null
    private var searchSeq = 0L
    internal val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    // One event per failed `SendText` in the visible conversation, carrying its text.
    private val _sendFailed = MutableSharedFlow<SendFailure>(extraBufferCapacity = 4)

    /** Resets the conversation view to [convId] and loads its latest messages. */
    fun openConversation(convId: String) {
        if (convId.isEmpty()) return
        // A search without a sub-page belongs to the open conversation, so it is stale once the
        // conversation changes.
        if (_state.value.subPage == SubPage.NONE) cancelUserSearch()
        val existing = _state.value.conversations.firstOrNull { it.convId == convId }
        // A conversation not yet in the list is treated as direct.
        val kind = existing?.kind ?: "direct"
        _state.update {
            it.copy(
                currentConvId = convId,
                currentConvTitle = existing?.title.orEmpty(),
                currentConvKind = kind,
                messages = emptyList(),
                members = emptyList(),
                groupActive = true,
                groupIsCreator = false,
                error = "",
                peerPresence = "unknown",
                peerTyping = false,
                typingUsers = emptyList(),
            )
        }
        startPresence(convId, kind)
        val cmd = Api.Command.newBuilder()
            .setListMessages(
                Api.ListMessages.newBuilder().setConvId(convId).setBeforeTs(0).setLimit(200),
            ).build()
        send(cmd, false) { r ->
            if (convId != _state.value.currentConvId) return@send
            if (r.error == Api.ApiError.API_OK && r.hasMessages()) {
                _state.update {
                    it.copy(
                        messages = MessageList.reset(r.messages.itemsList + it.messages),
                    )
                }
                markRead()
            } else {
                _state.update { it.copy(error = errorText(r)) }
            }
        }
        // A group loads its members, then each member's fingerprint; a direct conversation's id is
        // passed as the peer's username.
        if (kind == "group") refreshGroup() else loadFingerprint(convId)
    }

    fun closeConversation() {
        if (_state.value.subPage == SubPage.NONE) cancelUserSearch()
        _state.update {
            it.copy(
                currentConvId = "",
                currentConvTitle = "",
                currentConvKind = "",
                messages = emptyList(),
                members = emptyList(),
                groupActive = true,
                groupIsCreator = false,
                error = "",
                peerPresence = "unknown",
                peerTyping = false,
                typingUsers = emptyList(),
            )
        }
    }

    internal fun refreshGroup() {
        val cur = _state.value
        // Only an open group conversation has group info to fetch.
        if (cur.currentConvId.isEmpty() || !cur.currentIsGroup) return
        val gid = cur.currentConvId
        val cmd = Api.Command.newBuilder()
            .setGetGroup(Api.GetGroup.newBuilder().setGroupId(gid)).build()
        send(cmd, false) { r ->
            if (gid != _state.value.currentConvId) return@send
            if (r.error == Api.ApiError.API_OK && r.hasGroup()) {
                applyGroup(r.group)
            } else {
                _state.update { it.copy(error = errorText(r)) }
            }
        }
    }

    private fun applyGroup(g: Api.GroupInfo) {
        _state.update {
            it.copy(
                members = Members.rows(g.membersList, it.username, g.creator),
                groupActive = g.active,
                groupIsCreator = Members.isCreator(it.username, g.creator),
            )
        }
        // Includes this client's own user, whose request sends an empty username.
        for (m in g.membersList) loadFingerprint(m)
    }

    /** Loads one party's fingerprint into `state.fingerprints`; for this client's own user an
     * empty username is sent. Best-effort: a failure just leaves that party's entry absent. */
    private fun loadFingerprint(user: String) {
        if (user.isEmpty()) return
        val isSelf = user == _state.value.username
        val cmd = Api.Command.newBuilder()
            .setGetSecurity(Api.GetSecurity.newBuilder().setUsername(if (isSelf) "" else user)).build()
        send(cmd, false) { r ->
            // Gated on Page.MAIN only, not the open conversation: fingerprints are keyed by username.
            if (_state.value.page != Page.MAIN) return@send
            if (r.error == Api.ApiError.API_OK && r.hasSecurity()) {
                val fp = if (isSelf) r.security.ownFingerprint else r.security.peerFingerprint
                // An empty fingerprint leaves no entry rather than storing "".
                if (fp.isNotEmpty()) {
                    _state.update {
                        it.copy(fingerprints = it.fingerprints + (user to fp))
                    }
                }
            }
        }
    }

    /** Sends [text] to the current conversation; a failure there emits the text on `_sendFailed`. */
    fun sendText(text: String) {
        val convId = _state.value.currentConvId
        if (text.isBlank() || convId.isEmpty()) return
        val cmd = Api.Command.newBuilder().setSendText(
            Api.SendText.newBuilder().setConvId(convId).setText(text),
        ).build()
        send(cmd) { r ->
            if (_state.value.page != Page.MAIN) return@send
            // The reply may arrive after the user switched conversations: only the still-visible
            // one gets the error and the failure event, otherwise a notice is shown.
            if (r.error != Api.ApiError.API_OK) {
                if (convId == _state.value.currentConvId) {
                    _state.update { it.copy(error = errorText(r)) }
                    // With no collector the event is lost; with slow collectors, at most 4 are
                    // buffered before tryEmit drops further ones.
                    _sendFailed.tryEmit(SendFailure(convId, text))
                } else {
                    // The failure belongs to a conversation no longer shown, so it goes to the
                    // notice instead of the visible error.
                    _state.update { it.copy(notice = strings.get(R.string.err_not_sent, errorText(r))) }
                }
                return@send
            }
            // Add the echoed message only if its conversation is still the visible one.
            if (convId != _state.value.currentConvId) return@send
            _state.update { it ->
                val messages = if (r.hasMessage()) MessageList.add(it.messages, r.message)
                else it.messages
                // A successful send clears any earlier error, even when no message was echoed.
                it.copy(messages = messages, error = "")
            }
        }
    }

    fun showNewChat() {
        _state.update { it.copy(newchatQuery = "") }
        setSubPage(SubPage.NEWCHAT)
    }

    fun showNewGroup() {
        _state.update { it.copy(newgroupTitle = "") }
        setSubPage(SubPage.NEWGROUP)
    }

    fun closeSubPage() {
        setSubPage(SubPage.NONE)
    }

    /** Debounced user search; a reply is applied only if no newer search started and the
     * same page (and, without a sub-page, the same conversation) is still showing. */
    fun searchUsers(query: String) {
        searchJob?.cancel()
        // Bumped even for an empty query, so an in-flight reply from an earlier query is
        // discarded.
        val seq = ++searchSeq
        val q = query.trim()
        if (q.isEmpty()) {
            // Skips a redundant state emission when the suggestions are already empty.
            if (_state.value.newchatSuggestions.isNotEmpty()) {
                _state.update { it.copy(newchatSuggestions = emptyList()) }
            }
            return
        }
        val page = _state.value.subPage
        val convId = _state.value.currentConvId
        // Searches run only on the new-chat and new-group sub-pages, or in an open conversation
        // with no sub-page.
        if (page == SubPage.NEWCHAT || page == SubPage.NEWGROUP ||
            (page == SubPage.NONE && convId.isNotEmpty())
        ) {
            searchJob = viewModelScope.launch {
                // Debounce: each keystroke cancels the pending job, so only a query left unchanged
                // for 250 ms is sent.
                delay(250)
                val cmd = Api.Command.newBuilder()
                    .setSearchUsers(Api.SearchUsers.newBuilder().setQuery(q).setLimit(10)).build()
                send(cmd, false) { result ->
                    val cur = _state.value
                    // Apply the reply only if no newer search started and the same sub-page (and,
                    // without one, the same conversation) is still showing, so a slow reply cannot
                    // overwrite newer suggestions.
                    if (seq == searchSeq && cur.page == Page.MAIN && cur.subPage == page &&
                        (page != SubPage.NONE || cur.currentConvId == convId)
                    ) {
                        val list = if (result.error == Api.ApiError.API_OK && result.hasUsers()) {
                            // Capped at 10 even if the server returns more than the requested
                            // limit.
                            result.users.usernamesList.take(10)
                        } else {
                            emptyList()
                        }
                        _state.update { it.copy(newchatSuggestions = list) }
                    }
                }
            }
        }
    }
}
