package org.zalnonix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.protobuf.ByteString
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mytg.api.v1.Api
import org.zalnonix.app.call.CallAudioControl
import org.zalnonix.app.core.CoreApi

class AppViewModel(
    private val core: CoreApi,
    private val clock: () -> Long,
    private val audio: CallAudioControl = NoCallAudio,
    private val prefs: UiPrefs = MemoryUiPrefs(),
    private val strings: Strings,
) : ViewModel() {

    companion object {
        /**
         * 20 * 1024 * 1024 = 20,971,520 bytes.
         */
        const val MAX_ATTACHMENT = 20 * 1024 * 1024
        const val MAX_AVATAR = 65536
        const val PRESENCE_REFRESH_MS = 60_000L
        const val SEARCH_DEBOUNCE_MS = 250L
        const val SEARCH_LIMIT = 10
        const val BACKGROUND_LOCK_MS = 30_000L
        const val SAVED_PASSWORD = "password"
        const val SAVED_AVATAR = "avatar"
        const val STICKER_PACK = "basic"
        const val THEN_LOGIN = "login"
        const val THEN_REGISTER = "register"
    }

    /**
     * The initial state takes theme and language from prefs, so the first frame matches the saved
     * settings.
     */
    private val _state = MutableStateFlow(
        AppUiState(
            theme = prefs.theme,
            followSystemDark = prefs.followSystemDark,
            language = prefs.language,
        ),
    )
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    /**
     * Up to 16 failures can wait for a slow collector. With replay at zero, failures emitted while
     * no one collects are lost.
     */
    private val _sendFailed = MutableSharedFlow<SendFailure>(extraBufferCapacity = 16)
    val sendFailed = _sendFailed.asSharedFlow()

    private val endedCalls = mutableSetOf<String>()
    private val avatarVersions = mutableMapOf<String, Long>()

    private enum class Mode { NONE, REGISTER, LOGIN }
    private var mode = Mode.NONE
    private var pendingUsername = ""
    private var backgroundAt: Long? = null
    private var pendingMainError = ""
    private var pendingPassphrase: CharArray? = null
    private var registerSeq = 0L
    /** Sequence of the in-flight username check and its debounce state. */
    private var usernameSeq = 0L
    private var usernameReady = false
    private var usernameInFlight = false
    private var usernameJob: Job? = null
    private var searchJob: Job? = null
    private var searchSeq = 0L
    private var subPageSeq = 0L
    private var connTestGen = 0L
    private var chatVisible = false
    private var micRequestedCallId: String? = null
    private var busyCount = 0
    private var backgroundLockJob: Job? = null
    private var authInFlight = 0
    private var proxyDialogOpen = false
    private var lockAfterAuth = false

    // ─────────────────────────────── startup ───────────────────────────────

    init {
        // Audio failures surface as a call error only while a call is live. Otherwise they are
        // ignored.
        audio.setOnFailure { e ->
            if (_state.value.call.live) setCallError(e)
        }
        start()
    }

    private var serverThen = ""

    private var eventsStarted = false
    private fun startEvents() {
        // core.events is collected at most once, even if a status reply triggers this again.
        if (eventsStarted) return; eventsStarted = true
        viewModelScope.launch { core.events.collect { ev -> onEvent(ev) } }
    }

    private fun start() {
        send(Api.Command.newBuilder().setStatus(Api.Status.getDefaultInstance()).build(), false) { r ->
            startEvents()
            // On an error or a reply without status, only unlockError is set and the page stays
            // unchanged.
            if (r.error != Api.ApiError.API_OK || !r.hasStatus()) {
                _state.update { it.copy(unlockError = errorText(r)) }
                return@send
            }
            val s = r.status
            _state.update { it.copy(
                username = s.username,
                insecureSecretStore = s.insecureSecretStore,
                server = it.server.copy(configured = s.serverConfigured),
            ) }
            refreshServer()
            when (s.state) {
                Api.AppState.LOCKED -> {
                    // The attempt count is shown only once fewer than three attempts remain.
                    if (s.remainingAttempts < 3) {
                        _state.update { it.copy(remainingAttempts = s.remainingAttempts) }
                    }
                    setPage(Page.UNLOCK)
                }
                Api.AppState.WIPED -> setPage(Page.WIPED)
                Api.AppState.OPEN -> setPage(Page.MAIN)
                else -> setPage(Page.WELCOME)
            }
        }
    }

    private fun refreshUsername() {
        send(Api.Command.newBuilder().setStatus(Api.Status.getDefaultInstance()).build(), false) { r ->
            if (r.error == Api.ApiError.API_OK && r.hasStatus() && r.status.username.isNotEmpty()) {
                _state.update { it.copy(username = r.status.username) }
            }
        }
    }

    // ─────────────────────────────── navigation ───────────────────────────────

    fun goWelcome() {
        registerSeq++
        clearPendingSecrets(); clearGeneratedPassphrase(); pendingMainError = ""
        _state.update { it.copy(unlockError = "", registerError = "", loginError = "", loginUsername = "") }
        setPage(Page.WELCOME)
    }

    /** Without a configured server, server setup comes first. */
    fun goRegister() {
        if (!_state.value.server.configured) { goServer(THEN_REGISTER); return }
        registerSeq++
        invalidateUsernameCheck()
        clearGeneratedPassphrase()
        _state.update { it.copy(unlockError = "", registerError = "") }
        setPage(Page.REGISTER)
    }

    /** Scrubs the entropy buffer once the command is built, even if building fails. */
    fun generatePassphrase(entropy: ByteArray) {
        // A reply is dropped if registerSeq has moved on (goWelcome or goRegister ran) or the
        // register page was left while the request was in flight.
        val seq = registerSeq
        // Zeroes the caller's entropy array in finally, so it is wiped even when building the
        // command throws. ByteString.copyFrom copies the bytes first, so the wipe does not empty
        // the command.
        val cmd = try {
            Api.Command.newBuilder().setGeneratePassphrase(Api.GeneratePassphrase.newBuilder()
                .setUserEntropy(ByteString.copyFrom(entropy))).build()
        } finally {
            entropy.fill(0)
        }
        send(cmd) { r ->
            if (seq != registerSeq || _state.value.page != Page.REGISTER) return@send
            if (r.error == Api.ApiError.API_OK && r.hasPassphrase()) {
                // Clears the previous generated passphrase before the new char array replaces it
                // in state.
                clearGeneratedPassphrase()
                _state.update { it.copy(generatedPassphrase = r.passphrase.passphrase.toCharArray(), registerError = "") }
            } else {
                _state.update { it.copy(registerError = errorText(r)) }
            }
        }
    }

    /** Without a configured server, server setup comes first. */
    fun goLogin() {
        if (!_state.value.server.configured) { goServer(THEN_LOGIN); return }
        _state.update { it.copy(loginError = "") }
        setPage(Page.LOGIN)
    }

    fun updateRegisterUsername(value: String) {
        if (_state.value.page != Page.REGISTER) return
        invalidateUsernameCheck()
        val trimmed = value.trim()
        // The raw value is kept for the field, but availability readiness uses the trimmed text,
        // so whitespace-only input counts as empty.
        _state.update { it.copy(registerError = "", registerUsername = value, registerAvailReady = trimmed.isNotEmpty()) }
        // Blank input never schedules a username check.
        if (trimmed.isEmpty()) return
        usernameJob = viewModelScope.launch {
            delay(350) // debounce before checking the username
            usernameReady = true
            dispatchUsernameCheck()
        }
    }

}
