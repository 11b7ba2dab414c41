package org.zalnonix.app.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mytg.api.v1.Api
import org.zalnonix.app.R

/**
 * Holds the screen state and folds backend events into it; _state is the only writer and state is
 * its read-only view.
 */
class AppViewModel(private val strings: Strings) : ViewModel() {
    internal val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    /** Call ids already seen in the ended state. */
    private val endedCalls = mutableSetOf<String>()

    /**
     * Lock, connection, sync, wipe, error and device events apply on any page; the rest apply only
     * on the main page. Unlisted event kinds are dropped.
     */
    internal fun onEvent(ev: Api.Event) {
        when (ev.bodyCase) {
            Api.Event.BodyCase.LOCK_STATE -> {
                applyState(ev.lockState.state)
            }
            Api.Event.BodyCase.CONNECTION -> {
                _state.update { it.copy(connected = ev.connection.connected) }
                // Presence is refreshed only when connected is true and the main page is showing.
                if (ev.connection.connected && _state.value.page == Page.MAIN) {
                    refreshPresence()
                }
            }
            Api.Event.BodyCase.HISTORY_SYNC -> {
                val historySync = ev.historySync
                // complete wins over waiting; otherwise the label reads like "syncing 3/10".
                val label = if (historySync.complete) "synced"
                    else if (historySync.waiting) "waiting for another device"
                    else "syncing ${historySync.done}/${historySync.total}"
                _state.update { it.copy(syncStatus = label) }
            }
            Api.Event.BodyCase.WIPED -> {
                applyState(Api.AppState.STATE_WIPED)
            }
            Api.Event.BodyCase.ERROR -> {
                routeErrorEvent(ev.error)
            }
            Api.Event.BodyCase.MESSAGE_ADDED -> {
                if (_state.value.page != Page.MAIN) return
                val message = ev.messageAdded.message
                val currentConvId = _state.value.currentConvId
                // Messages are appended only to the open chat; markRead runs only for messages
                // from others.
                if (currentConvId.isEmpty()) return
                if (message.convId != currentConvId) return
                _state.update { it.copy(messages = MessageList.add(it.messages, message)) }
                if (!message.mine) {
                    markRead()
                }
            }
            Api.Event.BodyCase.MESSAGE_UPDATED -> {
                if (_state.value.page != Page.MAIN) return
                val message = ev.messageUpdated.message
                _state.update { st ->
                    // Only replace the message in the open chat if it is already listed there.
                    val inOpenChat = st.currentConvId.isNotEmpty() &&
                        message.convId == st.currentConvId &&
                        st.messages.any { it.msgId == message.msgId }
                    // A finished or failed transfer drops its progress entry so no stale bar
                    // remains.
                    val transferFinished = message.hasAttachment() &&
                        (message.attachment.downloaded || message.attachment.failed)
                    st.copy(
                        messages = if (inOpenChat) MessageList.add(st.messages, message) else st.messages,
                        searchResults = st.searchResults.map { if (it.msgId == message.msgId) message else it },
                        progress = if (transferFinished) st.progress - message.msgId else st.progress,
                    )
                }
            }
            Api.Event.BodyCase.MESSAGE_DELETED -> {
                if (_state.value.page != Page.MAIN) return
                val deleted = ev.messageDeleted
                _state.update { st ->
                    st.copy(
                        messages = if (deleted.convId == st.currentConvId) {
                            st.messages.filter { it.msgId != deleted.msgId }
                        } else {
                            st.messages
                        },
                        searchResults = st.searchResults.filter { it.msgId != deleted.msgId },
                        progress = st.progress - deleted.msgId,
                    )
                }
            }
            Api.Event.BodyCase.ATTACHMENT_PROGRESS -> {
                if (_state.value.page != Page.MAIN) return
                val p = ev.attachmentProgress
                _state.update { st ->
                    st.copy(
                        progress = if (p.total > 0L && p.done >= p.total) {
                            st.progress - p.msgId
                        } else {
                            st.progress + (p.msgId to progressOf(p.done, p.total))
                        }
                    )
                }
            }
            Api.Event.BodyCase.PROFILE_UPDATED -> {
                if (_state.value.page != Page.MAIN) return
                loadAvatar(ev.profileUpdated.username, ev.profileUpdated.avatarVersion, true)
            }
            Api.Event.BodyCase.CONVERSATION_UPDATED -> {
                if (_state.value.page != Page.MAIN) return
                val conversation = ev.conversationUpdated.conversation
                _state.update { st ->
                    st.copy(
                        conversations = ConvList.upsert(st.conversations, conversation),
                        currentTitle = if (conversation.convId == st.currentConvId) conversation.title
                            else st.currentTitle,
                    )
                }
                // Avatars are loaded only for direct conversations, keyed by the conversation id.
                if (conversation.kind == Api.ConvKind.CONV_DIRECT) {
                    loadAvatar(conversation.convId, conversation.avatarVersion)
                }
            }
            Api.Event.BodyCase.GROUP_UPDATED -> {
                if (_state.value.page != Page.MAIN) return
                val group = ev.groupUpdated.group
                val currentConvId = _state.value.currentConvId
                if (currentConvId.isNotEmpty() && group.groupId == currentConvId) {
                    applyGroup(group)
                }
            }
            Api.Event.BodyCase.INCOMING_CALL -> {
                val st = _state.value
                // An incoming call is ignored while a call is live.
                if (st.page == Page.MAIN && !st.call.live) {
                    val call = ev.incomingCall.call
                    // A different call is already ringing: ignore this one.
                    if (st.call.ringing && call.callId != st.call.callId) return
                    applyCall(call, "")
                }
            }
            Api.Event.BodyCase.CALL_STATE -> {
                if (_state.value.page != Page.MAIN) return
                val call = ev.callState.call
                val reason = ev.callState.reason
                if (call.state == Api.CallState.CALL_ENDED) {
                    // Ended ids are recorded before routing, whichever call they belong to.
                    endedCalls.add(call.callId)
                }
                // Updates for the current call keep their reason. Another call's update replaces
                // the current one only while connecting or active. Other states may only drop that
                // conversation's group call entry.
                if (call.callId == _state.value.call.callId) {
                    applyCall(call, reason)
                } else if (call.state != Api.CallState.CALL_CONNECTING &&
                    call.state != Api.CallState.CALL_ACTIVE
                ) {
                    if (CallModel.forgetsGroupCall(call, reason)) {
                        _state.update { it.copy(groupCalls = it.groupCalls - call.convId) }
                    }
                } else {
                    applyCall(call, "")
                }
            }
            Api.Event.BodyCase.CALL_PARTICIPANTS -> {
                if (_state.value.page != Page.MAIN) return
                val call = ev.callParticipants.call
                val current: CallUi = _state.value.call
                if (call.callId == current.callId) {
                    // A participant change keeps the reason already shown.
                    applyCall(call, current.reason)
                }
            }
            Api.Event.BodyCase.DEVICE_ADDED -> {
                onDeviceAdded(ev.deviceAdded)
            }
            else -> Unit
        }
    }

    private fun onDeviceAdded(d: Api.DeviceAdded) {
        val line = if (d.own) {
            strings.get(R.string.device_added_own, d.deviceId, d.fingerprint)
        } else {
            strings.get(R.string.device_added_peer, d.username, d.deviceId, d.fingerprint)
        }
        // The alert keeps only the three most recent lines.
        _state.update { st ->
            val lines = if (st.deviceAlert.isEmpty()) emptyList() else st.deviceAlert.split("\n")
            // With lines a, b, c and new line d, the alert becomes b, c, d.
            st.copy(deviceAlert = (lines + line).takeLast(3).joinToString("\n"))
        }
    }

    fun dismissDeviceAlert() {
        _state.update { it.copy(deviceAlert = "") }
    }
}
