package org.zalnonix.app.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.update
import mytg.api.v1.Api
import org.zalnonix.app.R
import org.zalnonix.app.call.CallAudioControl

class AppViewModel : ViewModel() {

    // ─ Unlock password ───────────────────────────────────────────────────────

    /** Replace our unlock password. All three caller buffers are zeroed before
     *  this method returns. */
    fun changeUnlockPassword(
        old: CharArray,
        new: CharArray,
        confirm: CharArray,
    ) {
        try {
            // Checks run in order and only the first failure is shown: a missing current password
            // is reported before length, mismatch or busy.
            val validation = when {
                old.isEmpty() -> strings.get(R.string.current_password_required)
                // The minimum is 8 chars of the new password; confirm is then compared
                // content-wise, so a short confirm fails as a mismatch.
                new.size < 8 ->
                    strings.get(R.string.err_password_short)
                !new.contentEquals(confirm) ->
                    strings.get(R.string.err_password_mismatch)
                // While another command is outstanding the change is refused, not queued.
                busyCount > 0 -> strings.get(R.string.please_wait)
                else -> null
            }
            if (validation != null) {
                // The settings notice is cleared so a stale success notice can't show next to this
                // error.
                _state.update { it.copy(passwordError = validation, settingsNotice = "") }
                return
            }
            _state.update { it.copy(passwordError = "", settingsNotice = "") }
            val command = Api.ChangeUnlockPassword.newBuilder()
                .setOldPassword(String(old))
                .setNewPassword(String(new))
                .build()
            send(
                Api.Command.newBuilder().setChangeUnlockPassword(command).build(),
            ) { r ->
                when (r.error) {
                    Api.ApiError.API_OK -> _state.update {
                        it.copy(settingsNotice = "password")
                    }
                    Api.ApiError.API_WRONG_PASSWORD -> _state.update {
                        it.copy(
                            passwordError = if (r.hasUnlock()) {
                                strings.get(
                                    R.string.err_wrong_password_left,
                                    r.unlock.remainingAttempts,
                                )
                            } else strings.get(R.string.api_wrong_password),
                        )
                    }
                    else -> _state.update {
                        it.copy(passwordError = errorText(r))
                    }
                }
            }
        } finally {
            // The finally block also runs on the validation early return, so the caller's buffers
            // are zeroed on every path, rejected input included.
            old.fill('\u0000')
            new.fill('\u0000')
            confirm.fill('\u0000')
        }
    }

    // ─ Devices (list + remove) ──────────────────────────────────────────────

    fun showDevices() {
        // Clear any previous error before opening the page.
        _state.update { it.copy(settingsError = "") }
        setSubPage(SubPage.DEVICES)
        refreshDevices()
    }

    /** Fetch the account's device list into the devices page. */
    private fun refreshDevices() {
        send(Api.Command.newBuilder().setListDevices(Api.ListDevices.getDefaultInstance()).build(), false) { r ->
            if (_state.value.subPage != SubPage.DEVICES) return@send
            if (r.error != Api.ApiError.API_OK || !r.hasDevices()) {
                _state.update { it.copy(settingsError = errorText(r)) }
            } else {
                val rows = r.devices.itemsList.map { DeviceRow(it.deviceId, it.current) }
                _state.update { it.copy(deviceRows = rows) }
            }
        }
    }

    /** Remove [deviceId] from the account, proven by the recovery passphrase.
     *  The caller's buffer is zeroed at once, the normalized copy once the
     *  command has been handed to [send]. */
    fun removeDevice(deviceId: String, passphrase: CharArray): Boolean {
        // The normalized copy must be taken before the caller's buffer is zeroed on the next line.
        val normalized = simplified(passphrase)
        passphrase.fill('\u0000')
        try {
            // An empty device id returns false without setting any error text.
            if (deviceId.isEmpty()) return false
            val preflightError = when {
                normalized.isEmpty() -> strings.get(R.string.passphrase_required)
                busyCount > 0 -> strings.get(R.string.please_wait)
                else -> null
            }
            if (preflightError != null) {
                _state.update { it.copy(settingsError = preflightError) }
                return false
            }
            _state.update { it.copy(settingsError = "") }

            val cmd = Api.RemoveDevice.newBuilder()
                .setDeviceId(deviceId)
                .setPassphrase(String(normalized))
                .build()
            send(Api.Command.newBuilder().setRemoveDevice(cmd).build()) { r ->
                if (_state.value.subPage != SubPage.DEVICES) return@send
                if (r.error != Api.ApiError.API_OK) {
                    _state.update { it.copy(settingsError = errorText(r)) }
                } else {
                    // On success the list is fetched again rather than patched locally.
                    refreshDevices()
                }
            }
        } finally {
            // Runs on every exit, including the preflight and empty-id returns.
            normalized.fill('\u0000')
        }
        // True means the command was handed to send, not that the device was removed.
        return true
    }

    // ──────────── Calls ─────────────────────────────────────────────────────

    /** Microphone capture and speaker playout for the live call. */
    private lateinit var audio: CallAudioControl

    /** Call ids that have ended. A `StartCall`/`AcceptCall` response can land
     *  after the call already moved on; a late response for one of these ids is
     *  not applied, so it can't resurrect an ended call. */
    private val endedCalls = HashSet<String>()

    // ── Call helpers ────────────────────────────────────────────────────────

    /** Apply a server-confirmed `CallInfo` (pull envelope or command response), then
     *  reconcile the media pipeline. The transition decision is centralized in
     *  [CallModel]. */
    private fun applyCall(ci: Api.CallInfo, reason: String) {
        // Null means CallModel rejected the transition; state and media are then left untouched.
        val next = CallModel.apply(_state.value.call, ci, reason) ?: return   // gate-filtered
        _state.update { s ->
            s.copy(call = next, groupCalls = CallModel.groupCallsAfter(s.groupCalls, ci, reason))
        }
        // Runs after the state update so it reads the new live flag.
        syncCallAudio()
    }

    /** Keep media capture/playout aligned with the CALL, not with which view is
     *  visible: capture stops only when the call itself is no longer live. */
    private fun syncCallAudio() {
        val live = _state.value.call.live
        if (live && !audio.running) {
            val error = audio.start()
            // A failed start leaves audio not running, so the next sync while live tries again.
            if (!error.isNullOrEmpty()) setCallError(error)
        } else if (!live && audio.running) {
            audio.stop()
        }
    }

    /** Tear down capture/playout and return to the always-present idle call slot. */
    private fun clearCall() {
        // Media is stopped unconditionally, even when the slot already holds the idle call.
        audio.stop()
        // Always drop the media pipeline above, but only reset the state slot if a
        // call is actually showing — otherwise this is a no-op churn of `_state`.
        if (_state.value.call != CallUi()) _state.update { it.copy(call = CallUi()) }
    }

    private fun setCallError(e: String) {
        // No churn when the error already matches.
        if (_state.value.call.error == e) return
        _state.update { it.copy(call = it.call.copy(error = e)) }
    }

    // ── Call commands ───────────────────────────────────────────────────────

    /** Start a call in the open conversation. The call is shown once the server
     *  answers with its `CallInfo`. */
    fun startCall() {
        val st = _state.value
        // Returns from startCall itself when no conversation is open.
        val convId = st.currentConvId.ifEmpty { return }
        // A second call is never started while one is live.
        if (st.call.live) return
        send(
            Api.Command.newBuilder()
                .setStartCall(Api.StartCall.newBuilder().setConvId(convId))
                .build(),
        ) { r ->
            if (_state.value.page != Page.MAIN) return@send
            // The result can trail a same-id call event; never re-apply a call that
            // is already shown or has ended.
            if (r.error == Api.ApiError.API_OK && r.hasCall()) {
                if (r.call.callId != _state.value.call.callId &&
                    r.call.callId !in endedCalls) applyCall(r.call, "")
            } else {
                _state.update { it.copy(sendError = errorText(r)) }
                // NOT_FOUND here means this conversation has no active call: drop
                // only its group-call marker, other conversations keep theirs.
                if (r.error == Api.ApiError.API_NOT_FOUND) {
                    _state.update { it.copy(groupCalls = it.groupCalls - convId) }
                }
            }
        }
    }

    /** Accept the displayed ringing call. */
    fun acceptCall() {
        val call = _state.value.call
        if (!call.ringing) return
        // The id is captured now so the response can be matched against whatever call is showing
        // when it arrives.
        val callId = call.callId
        send(
            Api.Command.newBuilder()
                .setAcceptCall(Api.AcceptCall.newBuilder().setCallId(callId))
                .build(),
        ) { r ->
            val cur = _state.value.call
            // A response for a call no longer in the slot is dropped entirely, errors included.
            if (callId != cur.callId) return@send
            if (r.error == Api.ApiError.API_OK && r.hasCall()) {
                // Apply the accept response only while the accepted call is still
                // ringing; a connected/ended same-id event wins any reordering.
                if (cur.ringing && callId !in endedCalls) applyCall(r.call, "")
            } else setCallError(errorText(r))
        }
    }

    /** Decline the displayed ringing call. The call ends when the server's call
     *  event arrives; a failed command is shown on the call slot instead of
     *  leaving it ringing. */
    fun rejectCall() {
        val call = _state.value.call
        if (!call.ringing) return
        val callId = call.callId
        send(
            Api.Command.newBuilder()
                .setRejectCall(Api.RejectCall.newBuilder().setCallId(callId))
                .build(),
        ) { r ->
            // Ignore a stale failure for a call we've since moved past.
            if (callId != _state.value.call.callId) return@send
            if (r.error != Api.ApiError.API_OK) setCallError(errorText(r))
        }
    }

    /** Hang up the displayed ringing or active call. The call ends when the
     *  server's call event arrives; a failed command is shown on the call slot
     *  instead of leaving the call up. */
    fun hangup() {
        val call = _state.value.call
        // Nothing to hang up on the idle slot or an already ended call.
        if (call.callId.isEmpty() || call.ended) return
        val callId = call.callId
        send(
            Api.Command.newBuilder()
                .setHangup(Api.Hangup.newBuilder().setCallId(callId))
                .build(),
        ) { r ->
            // Ignore a stale failure for a call we've since moved past.
            if (callId != _state.value.call.callId) return@send
            if (r.error != Api.ApiError.API_OK) setCallError(errorText(r))
        }
    }

}
