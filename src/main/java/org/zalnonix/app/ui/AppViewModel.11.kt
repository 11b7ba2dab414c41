package org.zalnonix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mytg.api.v1.Api
import org.zalnonix.app.R
import org.zalnonix.app.call.CallAudioControl
import org.zalnonix.app.core.CoreApi
import org.zalnonix.app.core.internalErrorResult

class AppViewModel(
    private val core: CoreApi,
    private val audio: CallAudioControl,
    private val strings: Strings,
) : ViewModel() {

    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state

    private var serverThen: String = ""

    /** Call id for which the mic permission has already been requested. */
    private var micRequestedCallId: String? = null


    /** Asks the server to mute or unmute the active call; the UI follows
     *  the server's answer, not the requested value. */
    fun setMute(muted: Boolean) {
        val call = _state.value.call
        if (!call.live) return
        val callId = call.callId
        val cmd = Api.Command.newBuilder().setSetMute(
            Api.SetMute.newBuilder().setCallId(callId).setMuted(muted)
        ).build()
        send(cmd) { r ->
            // The call may have ended in the meantime (or a new one has
            // started). Then this response is stale.
            if (callId != _state.value.call.callId) return@send
            if (r.error == Api.ApiError.API_OK && r.hasCall()) {
                // The server's state is authoritative, not `muted`.
                if (_state.value.call.muted != r.call.muted) {
                    _state.update { it.copy(call = it.call.copy(muted = r.call.muted)) }
                }
            } else {
                setCallError(errorText(r))
            }
        }
    }

    /** Dismisses an ended call. */
    fun dismissCall() {
        // A live call can't be dismissed here, only one that has ended.
        if (_state.value.call.ended) clearCall()
    }

    /** Claims the mic permission request for this call. False when the call
     *  isn't the live one or the request was already claimed for it. */
    fun claimMicRequest(callId: String): Boolean {
        val call = _state.value.call
        if (!call.live || callId.isEmpty() || call.callId != callId) return false
        // The permission is requested at most once per call id, and a new call gets a fresh claim.
        if (micRequestedCallId == callId) return false
        micRequestedCallId = callId
        return true
    }

    /** Result of the OS mic permission request. Granted: activate the audio
     *  path now. Denied: tell the user instead of leaving a silent call. */
    fun onMicPermissionResult(granted: Boolean) {
        if (!_state.value.call.live) return
        if (granted) {
            // enableMic returns an error text on failure and null on success.
            audio.enableMic()?.let { setCallError(it) }
        } else {
            setCallError(strings.get(R.string.err_mic_denied_call))
        }
    }


    fun errorText(r: Api.Result): String {
        return when (r.error) {
            Api.ApiError.API_WRONG_PASSWORD -> strings.get(R.string.api_wrong_password)
            Api.ApiError.API_USERNAME_TAKEN -> strings.get(R.string.api_username_taken)
            Api.ApiError.API_WRONG_PASSPHRASE -> strings.get(R.string.api_wrong_passphrase)
            Api.ApiError.API_RATE_LIMITED -> strings.get(R.string.api_rate_limited)
            Api.ApiError.API_NETWORK -> strings.get(R.string.api_network)
            Api.ApiError.API_NOT_FOUND -> strings.get(R.string.api_not_found)
            Api.ApiError.API_IDENTITY_MISMATCH -> strings.get(R.string.api_identity_mismatch)
            Api.ApiError.API_SERVER_IDENTITY_CHANGED ->
                strings.get(R.string.err_server_identity_changed)
            else -> r.errorMessage.ifEmpty {
                strings.get(R.string.api_error_code, r.errorValue)
            }
        }
    }

    // --- Server ---------------------------------------------------------

    /** Loads the server info into the state. Errors are ignored. */
    fun refreshServer() {
        val cmd = Api.Command.newBuilder().setGetServer(Api.GetServer.getDefaultInstance()).build()
        send(cmd, false) { r ->
            if (r.error == Api.ApiError.API_OK && r.hasServer()) {
                val g = r.server
                _state.update {
                    it.copy(server = ServerUi(
                        serverConfigured = g.configured,
                        serverUrl = g.url,
                        serverId = g.serverId,
                        serverFingerprint = groupFingerprint(g.certSha256),
                        proxy = ProxyUi(
                            enabled = g.proxy.enabled,
                            host = g.proxy.host,
                            port = g.proxy.port,
                            username = g.proxy.username,
                            passwordSet = g.proxy.passwordSet,
                        ),
                        address = g.address,
                    ))
                }
            }
        }
    }

    fun goServer(then: String = "") {
        serverThen = then
        // The previous address, probe and error are cleared so the server page opens empty.
        _state.update { it.copy(serverAddr = "", serverProbe = null, serverError = "") }
        setPage(Page.SERVER)
    }

    /** Probes the address for the server's identity and certificate. */
    fun probeServer(address: String) {
        val addr = address.trim()
        if (addr.isEmpty()) {
            _state.update { it.copy(serverError = strings.get(R.string.server_address_required)) }
            return
        }
        val cmd = Api.Command.newBuilder()
            .setProbeServer(Api.ProbeServer.newBuilder().setAddress(addr)).build()
        send(cmd) { r ->
            if (_state.value.page != Page.SERVER) return@send
            if (r.error == Api.ApiError.API_OK && r.hasServerProbe()) {
                _state.update {
                    it.copy(serverProbe = ProbeUi(
                        url = r.serverProbe.url,
                        serverId = r.serverProbe.serverId,
                        certSha256 = r.serverProbe.certSha256,
                        fingerprint = groupFingerprint(r.serverProbe.certSha256),
                        caTrusted = r.serverProbe.caTrusted,
                        address = r.serverProbe.address,
                    ), serverError = "")
                }
            } else {
                _state.update { it.copy(serverError = errorText(r)) }
            }
        }
    }

    // --- Connectivity test ---------------------------------------------------

    /** Generation counter for connectivity tests: only the last one wins. */
    private var connTestGen = 0L

    /** Runs the connectivity test against `address` (empty → the configured
     *  server's address). The result lands in `connTest`. From the server
     *  page the address is required and the server error is cleared first. */
    fun testConnectivity(address: String, fromServerPage: Boolean = false) {
        val addr = address.trim()
        if (fromServerPage && addr.isEmpty()) {
            _state.update { it.copy(serverError = strings.get(R.string.server_address_required)) }
            return
        }
        if (fromServerPage) _state.update {
            it.copy(serverError = "")
        }
        // Each run takes a fresh generation before launching. Only the run holding the latest
        // value may write its result.
        val gen = ++connTestGen
        _state.update { s ->
            s.copy(
                connTest = ConnTestUi(
                    testAddress = addr,
                    target = addr.ifEmpty { s.server.address },
                ),
            )
        }
        val cmd = Api.Command.newBuilder()
            .setTestConnectivity(Api.TestConnectivity.newBuilder().setAddress(addr)).build()
        viewModelScope.launch {
            val r = try {
                core.callSide(cmd)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure becomes an error result, so the test still stops showing as
                // running.
                internalErrorResult(e.message ?: e.javaClass.simpleName)
            }
            // A later test or closeConnTest has bumped connTestGen, so this result belongs to a
            // superseded run and is dropped.
            if (gen != connTestGen) return@launch
            _state.update { s ->
                when {
                    // The panel was closed in the meantime, so no result is written back.
                    s.connTest == null -> s
                    r.error == Api.ApiError.API_OK && r.hasConnectivity() ->
                        s.copy(connTest = s.connTest.copy(
                            target = r.connectivity.address,
                            running = false,
                            viaProxy = r.connectivity.viaProxy,
                            websocket = checkUi(r.connectivity.websocket),
                            mediaUdp = checkUi(r.connectivity.mediaUdp),
                            mediaTcp = checkUi(r.connectivity.mediaTcp),
                        ))
                    else ->
                        s.copy(connTest = s.connTest.copy(
                            running = false,
                            websocket = CheckUi("failed", error = errorText(r)),
                        ))
                }
            }
        }
    }

    /** Repeats the connectivity test with the same inputs. */
    fun retryConnTest() {
        // The test only reruns when the previous one has finished, using the same entered address
        // (empty still means the configured server).
        _state.value.connTest?.let { if (!it.running) testConnectivity(it.testAddress) }
    }

    fun closeConnTest() {
        // Bumping the generation makes any in-flight test discard its result when it returns.
        connTestGen++
        _state.update { it.copy(connTest = null) }
    }
}
