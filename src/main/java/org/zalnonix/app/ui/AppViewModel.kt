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
import java.util.concurrent.CancellationException
import mytg.api.v1.Api
import org.zalnonix.app.call.CallAudioControl
import org.zalnonix.app.core.CoreApi
import org.zalnonix.app.core.internalErrorResult
import org.zalnonix.app.R

/**
 * App view-model. Secrets typed or generated during onboarding are held only in
 * transient fields here and wiped once they have been sent.
 *
 * Posts commands to [CoreApi] and maps their results onto [AppUiState].
 */
class AppViewModel(
    internal val core: CoreApi,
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
        // Time in the background after which the app locks.
        const val LOCK_AFTER_MS = 30_000L
        const val SAVED_PASSWORD = "password"
        const val SAVED_AVATAR = "avatar"
        const val STICKER_PACK = "basic"
        const val THEN_LOGIN = "login"
        const val THEN_REGISTER = "register"
        /** Upper-cases a hex fingerprint and splits it into space-separated groups of four for display. */
        internal fun groupFingerprint(hex: String): String =
            hex.uppercase().chunked(4).joinToString(" ")

        /**
         * Trims whitespace and collapses internal whitespace runs to one ASCII space.
         * The work buffer is zeroed before returning.
         */
        internal fun simplified(src: CharArray): CharArray {
            val out = CharArray(src.size)
            var n = 0
            var pendingSpace = false
            for (c in src) {
                // Leading whitespace is never kept because a space is only marked once a character
                // has been written; trailing whitespace is dropped because the space is only
                // emitted before a later character. "  a \t b  " becomes "a b".
                if (c.isWhitespace()) { if (n > 0) pendingSpace = true; continue }
                if (pendingSpace) { out[n++] = ' '; pendingSpace = false }
                out[n++] = c
            }
            val result = out.copyOf(n)
            out.fill('\u0000')
            return result
        }

        internal fun checkUi(c: Api.PortCheck): CheckUi = CheckUi(
            status = when (c.status) {
                Api.CheckStatus.CHECK_OK -> "ok"
                Api.CheckStatus.CHECK_FAILED -> "failed"
                Api.CheckStatus.CHECK_NOT_OFFERED -> "not_offered"
                Api.CheckStatus.CHECK_SKIPPED -> "skipped"
                else -> ""
            },
            endpoint = c.endpoint,
            latencyMs = c.latencyMs,
            detail = c.detail,
        )

        private inline fun command(build: Api.Command.Builder.() -> Unit): Api.Command =
            Api.Command.newBuilder().apply(build).build()
    }

    /**
     * The initial state takes theme and language from prefs, so the first frame matches the saved
     * settings.
     */
    internal val _state = MutableStateFlow(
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

    /** Call ids that have ended. A `StartCall`/`AcceptCall` response can land
     *  after the call already moved on; a late response for one of these ids is
     *  not applied, so it can't resurrect an ended call. */
    private val endedCalls = mutableSetOf<String>()
    /** version of each avatar (mine and contacts') we already fetched — skip re-downloading same blob */
    private val avatarVersions = mutableMapOf<String, Long>()

    /** Which onboarding flow is active. Kept out of the UI state on purpose. */
    private enum class Mode { NONE, REGISTER, LOGIN }
    private var mode = Mode.NONE
    private var pendingUsername = ""
    private var backgroundAt: Long? = null
    /** A pending error to surface once MAIN mounts. */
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
    /** Bumped on every sub-page transition. */
    private var subPageSeq = 0L
    /** Generation counter for connectivity tests: only the last one wins. */
    private var connTestGen = 0L
    private var chatVisible = false
    /** Call id for which the mic permission has already been requested. */
    private var micRequestedCallId: String? = null
    // Daemon writes currently in flight; auth commands are refused while non-zero.
    internal var busyCount = 0
    private var backgroundLockJob: Job? = null
    // Number of auth commands (register / login / unlock) sent to the daemon.
    private var authInFlight = 0
    /** True while the proxy dialog is shown; non-forbidden errors go to it. */
    private var proxyDialogOpen = false
    private var lockAfterAuth = false

    // ─────────────────────────────── startup ───────────────────────────────

    init {
        // Audio failures surface as a call error only while a call is live. Otherwise they are
        // ignored.
        audio.onFailure = { e ->
            if (_state.value.call.live) setCallError(e)
        }
        start()
    }

    /** Where to go once the probed server is confirmed: "register", "login" or anything else for welcome. */
    private var serverThen = ""

    private var eventsStarted = false
    private fun startEvents() {
        // core.events is collected at most once, even if a status reply triggers this again.
        if (eventsStarted) return; eventsStarted = true
        viewModelScope.launch { core.events.collect(AppViewModelEventCollector(this@AppViewModel)) }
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
                insecureStore = s.insecureSecretStore,
                server = it.server.copy(configured = s.serverConfigured),
            ) }
            refreshServer()
            when (s.state) {
                Api.AppState.STATE_LOCKED -> {
                    // The attempt count is shown only once fewer than three attempts remain.
                    if (s.remainingAttempts < 3) {
                        _state.update { it.copy(unlockRemaining = s.remainingAttempts) }
                    }
                    setPage(Page.UNLOCK)
                }
                Api.AppState.STATE_WIPED -> setPage(Page.WIPED)
                Api.AppState.STATE_OPEN -> setPage(Page.MAIN)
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
        _state.update { it.copy(registerError = "", registerUsername = value, usernameChecking = trimmed.isNotEmpty()) }
        // Blank input never schedules a username check.
        if (trimmed.isEmpty()) return
        usernameJob = viewModelScope.launch {
            delay(350) // debounce before checking the username
            usernameReady = true
            dispatchUsernameCheck()
        }
    }


    /** Drop any pending or in-flight username check and reset its displayed result. */
    private fun invalidateUsernameCheck() {
        // A reply that is still in flight will clear usernameInFlight when it lands, but its
        // result is discarded because the seq no longer matches.
        usernameSeq++
        usernameReady = false
        usernameJob?.cancel()
        usernameJob = null
        _state.update {
            it.copy(
                usernameAvailable = false,
                usernameChecking = false,
                usernameError = "",
            )
        }
    }

    /**
     * Dispatch one CheckUsername RPC for the username currently in the field. If a
     * request is already in flight it only arms a re-check for when it lands, so
     * only one check is outstanding at a time.
     */
    private fun dispatchUsernameCheck() {
        // At most one check is outstanding. A check runs only when an edit armed it and the
        // register page is showing.
        if (usernameInFlight || !usernameReady || _state.value.page != Page.REGISTER) return
        usernameReady = false
        usernameInFlight = true
        // This seq is compared when the reply lands. Any later invalidation makes the reply stale.
        val seq = usernameSeq
        val username = _state.value.registerUsername.trim()
        val cmd = Api.Command.newBuilder()
            .setCheckUsername(Api.CheckUsername.newBuilder().setUsername(username))
            .build()
        send(cmd, false) { r ->
            usernameInFlight = false
            // Apply only for the latest seq, and only while the user is still on the
            // register page; a stale response must never touch another page's state.
            if (seq == usernameSeq && _state.value.page == Page.REGISTER) {
                _state.update {
                    it.copy(
                        usernameAvailable = r.error == Api.ApiError.API_OK,
                        usernameChecking = false,
                        usernameError = if (r.error == Api.ApiError.API_OK) "" else errorText(r),
                    )
                }
            }
            // A newer edit arrived while we were checking — check its text next.
            dispatchUsernameCheck()
        }
    }

    /** Register step 2 submit (username step already validated available). */
    fun submitRegister(username: String, confirmSaved: Boolean) {
        val u = username.trim()
        val passphrase = _state.value.generatedPassphrase
        val error = when {
            u.isEmpty() -> strings.get(R.string.username_required)
            !confirmSaved -> strings.get(R.string.err_confirm_saved)
            passphrase == null || passphrase.isEmpty() -> strings.get(R.string.err_no_passphrase)
            else -> null
        }
        if (error != null) {
            _state.update { it.copy(registerError = error) }
            return
        }
        if (_state.value.page != Page.REGISTER ||
            !_state.value.usernameAvailable ||
            username != _state.value.registerUsername
        ) {
            return
        }
        // Any earlier attempt's secrets are wiped before being replaced, not just dropped.
        clearPendingSecrets()
        mode = Mode.REGISTER
        pendingUsername = u
        // The copy is independent of the passphrase still held in the UI state, so wiping one
        // never blanks the other.
        pendingPassphrase = passphrase!!.copyOf()
        _state.update { it.copy(registerError = "", setpwError = "") }
        setPage(Page.SETPW) // unlock password is asked there
    }

    /** Login submit: capture username+passphrase+(later) password; go ask password. */
    fun submitLogin(username: String, passphrase: CharArray) {
        val u = username.trim()
        // Normalize the typed passphrase; the caller's array is wiped right away.
        val p = simplified(passphrase)
        // The caller's array is wiped before validation, so it is cleared on every path, including
        // the error returns below.
        passphrase.fill('\u0000') // consume the secret char array
        val error = when {
            u.isEmpty() -> strings.get(R.string.username_required)
            p.isEmpty() -> strings.get(R.string.passphrase_required)
            else -> null
        }
        if (error != null) {
            p.fill('\u0000')
            _state.update { it.copy(loginError = error) }
            return
        }
        clearPendingSecrets()
        mode = Mode.LOGIN
        pendingUsername = u
        pendingPassphrase = p
        _state.update { it.copy(loginUsername = u, loginError = "", setpwError = "") }
        setPage(Page.SETPW)
    }

    /** Set unlock password (register only) or type it (login). Submits the combined command. */
    fun submitPassword(password: CharArray, confirm: CharArray) {
        // The finally block wipes both password arrays on every exit, including the validation
        // returns and any exception from building or sending.
        try {
        val p = pendingPassphrase
        val error = when {
            mode == Mode.NONE || p == null || p.isEmpty() -> strings.get(R.string.err_start_over)
            password.size < 8 -> strings.get(R.string.err_password_short)
            !java.util.Arrays.equals(password, confirm) -> strings.get(R.string.err_password_mismatch)
            // Auth commands are refused while daemon writes are still in flight.
            busyCount > 0 -> strings.get(R.string.please_wait)
            else -> null
        }
        if (error != null) {
            _state.update { it.copy(setpwError = error) }
            return
        }
        _state.update { it.copy(setpwError = "") }

        // The mode is captured so the reply is handled for the flow that sent it, even if mode
        // changes before the reply arrives.
        val m = mode
        val cmd = if (m == Mode.REGISTER) {
            Api.Command.newBuilder().setRegister(
                Api.Register.newBuilder()
                    .setUsername(pendingUsername)
                    .setPassphrase(String(p!!))
                    .setUnlockPassword(String(password))
                    .build()
            ).build()
        } else {
            Api.Command.newBuilder().setLogin(
                Api.Login.newBuilder()
                    .setUsername(pendingUsername)
                    .setPassphrase(String(p!!))
                    .setUnlockPassword(String(password))
                    .build()
            ).build()
        }
        // The count is raised before sending, so it covers the whole round trip until the reply
        // reaches finishAuth.
        authInFlight++
        send(cmd) { r -> if (!finishAuth(r)) onOnboardingResult(m, r) }
        } finally {
            password.fill('\u0000')
            confirm.fill('\u0000')
        }
    }

    /**
     * Apply the daemon's Register/Login outcome. On success the secrets are wiped and
     * the main page opens; on a recoverable error the user is sent back to the page
     * where the offending input can be corrected.
     */
    private fun onOnboardingResult(m: Mode, r: Api.Result) {
        val error = r.error
        if (error == Api.ApiError.API_OK) {
            // The username is read before clearPendingSecrets runs.
            val u = pendingUsername
            clearPendingSecrets()
            clearGeneratedPassphrase()
            _state.update {
                it.copy(
                    username = u,
                    unlockError = "",
                    unlockRemaining = -1,
                )
            }
            refreshUsername()
            setPage(Page.MAIN)
            return
        }
        // Success is applied from any page, but errors are ignored once the user has left the
        // password page.
        if (_state.value.page != Page.SETPW) return
        if (m == Mode.REGISTER && (
                error == Api.ApiError.API_USERNAME_TAKEN ||
                    error == Api.ApiError.API_INVALID_ARGUMENT
            )
        ) {
            // These register errors concern the username, so the secrets are dropped and the user
            // goes back to pick another name.
            clearPendingSecrets()
            _state.update { it.copy(registerError = errorText(r)) }
            setPage(Page.REGISTER)
            return
        }
        if (
            m == Mode.LOGIN &&
            (
                error == Api.ApiError.API_WRONG_PASSPHRASE ||
                    error == Api.ApiError.API_INVALID_ARGUMENT ||
                    error == Api.ApiError.API_NOT_FOUND ||
                    error == Api.ApiError.API_IDENTITY_MISMATCH
                )
        ) {
            clearPendingSecrets()
            _state.update { it.copy(loginError = errorText(r)) }
            setPage(Page.LOGIN)
            return
        }
        // Any other error keeps the user here with the pending secrets intact, so the password can
        // be resubmitted.
        _state.update { it.copy(setpwError = errorText(r)) }
    }

    // ----------------------------- unlock (lock screen) ------------------------

    fun unlock(password: CharArray) {
        try {
        // An empty password is rejected locally and never reaches the daemon.
        if (password.isEmpty()) {
            _state.update { it.copy(unlockError = strings.get(R.string.password_required)) }
            return
        }
        if (busyCount > 0) {
            _state.update { it.copy(unlockError = strings.get(R.string.please_wait)) }
            return
        }
        val cmd = Api.Command.newBuilder()
            .setUnlock(Api.Unlock.newBuilder().setPassword(String(password)))
            .build()
        authInFlight++
        send(cmd) { r ->
            if (finishAuth(r)) return@send
            when (r.error) {
                Api.ApiError.API_OK -> {
                    _state.update { it.copy(unlockError = "", unlockRemaining = -1) }
                    setPage(Page.MAIN)
                }
                Api.ApiError.API_WRONG_PASSWORD -> {
                    // The daemon's remaining-attempt count is shown only when the reply carries
                    // unlock data.
                    _state.update { it.copy(unlockError = strings.get(R.string.api_wrong_password), unlockRemaining = if (r.hasUnlock()) r.unlock.remainingAttempts else -1) }
                }
                Api.ApiError.API_DESTROYED -> {
                    _state.update { it.copy(unlockError = "", unlockRemaining = -1) }
                    setPage(Page.WIPED)
                }
                else -> {
                    _state.update { it.copy(unlockError = errorText(r)) }
                }
            }
        }
        } finally {
            password.fill('\u0000')
        }
    }

    fun lock() {
        // The UI locks immediately, without waiting for the daemon. The reply is not handled.
        applyState(Api.AppState.STATE_LOCKED)
        send(Api.Command.newBuilder().setLock(Api.Lock.getDefaultInstance()).build(), handler = null)
    }

    private fun send(cmd: Api.Command, user: Boolean = true, handler: ((Api.Result) -> Unit)?) {
        fun endBusy() {
            busyCount--
            if (busyCount == 0) _state.update { it.copy(busy = false) }
        }
        // Only the 0 to 1 step raises busy; non-user commands never touch the count.
        if (user && busyCount++ == 0) _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val r = try {
                core.call(cmd)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not reported as an internal error.
                throw e
            } catch (e: Exception) {
                internalErrorResult(e.message ?: e.javaClass.simpleName)
            } finally {
                // This runs on success, failure and cancellation, so busy is always released, and
                // before the handler runs.
                if (user) endBusy()
            }
            handler?.invoke(r)
        }
    }

    fun resetAccount() {
        // Another command is still running: ask the user to wait.
        if (busyCount > 0) {
            _state.update { it.copy(unlockError = strings.get(R.string.please_wait)) }
            return
        }
        val cmd = Api.Command.newBuilder().apply {
            setResetAccount(Api.ResetAccount.getDefaultInstance())
        }.build()
        send(cmd) { r ->
            if (r.error == Api.ApiError.API_OK) {
                applyState(Api.AppState.STATE_NEEDS_ONBOARDING)
            } else _state.update { it.copy(unlockError = errorText(r)) }
        }
    }

    /** Back to the login form, keeping the username. */
    fun relogin() {
        clearPendingSecrets()
        setPage(Page.LOGIN)
    }

    // ----- Background locking -----------------------------------------------------------------
    // Leaving the app starts a 30 s timer; still away after that (or on screen off), a logged-in
    // user is locked and a half-finished public form (LOGIN/REGISTER/SERVER/SETPW) is reset to
    // WELCOME. An auth command still running at that moment is locked by finishAuth() once it
    // succeeds.

    fun onBackground() {
        backgroundAt = clock()
        // Only one timer runs; a repeated onBackground() restarts the 30 s.
        backgroundLockJob?.cancel()
        backgroundLockJob = viewModelScope.launch {
            delay(LOCK_AFTER_MS)
            onBackgroundTimeout()
        }
    }

    fun onForeground() {
        backgroundLockJob?.cancel()
        backgroundLockJob = null
        val at = backgroundAt
        backgroundAt = null
        // The timer may not have fired while the app was away, so elapsed wall time is checked as
        // well. Background at 0 and foreground at 31_000 gives 31_000 >= 30_000, so it locks.
        if (at != null && clock() - at >= LOCK_AFTER_MS) onBackgroundTimeout()
    }

    /** Screen off while in the background acts as if the timer had run out now. */
    fun onScreenOff() {
        if (backgroundAt == null) return
        backgroundLockJob?.cancel()
        backgroundLockJob = null
        // Clearing backgroundAt keeps a later onForeground() from running the timeout a second
        // time.
        backgroundAt = null
        onBackgroundTimeout()
    }

    private fun onBackgroundTimeout() {
        when (_state.value.page) {
            Page.MAIN -> lock()
            Page.SERVER, Page.REGISTER, Page.LOGIN, Page.SETPW -> goWelcome()
            else -> {}
        }
        if (authInFlight > 0) lockAfterAuth = true
    }

    /** Ends an auth command. If a background timeout queued a lock meanwhile and the command
     *  succeeded, clears the secrets, locks and returns true; otherwise returns false. */
    private fun finishAuth(r: Api.Result): Boolean {
        val remaining = --authInFlight
        val wasLockQueued = lockAfterAuth
        // The queued lock is kept until the last running auth command finishes, so each of two
        // overlapping commands still sees it. Clamping to 0 keeps an unmatched extra call from
        // driving the count negative.
        if (remaining <= 0) {
            authInFlight = 0
            lockAfterAuth = false
        }
        // A queued lock is applied only when the auth command succeeded; on failure there is no
        // session to lock, so it is dropped.
        if (wasLockQueued && r.error == Api.ApiError.API_OK) {
            clearPendingSecrets()
            clearGeneratedPassphrase()
            _state.update { it.copy(unlockError = "") }
            lock()
            refreshUsername()
            return true
        }
        return false
    }

    override fun onCleared() {
        // viewModelScope is already cancelled here, so the lock is posted without send().
        core.post(Api.Command.newBuilder().apply { setLock(Api.Lock.getDefaultInstance()) }.build())
        audio.onFailure = null
        audio.stop()
        clearPendingSecrets()
        clearGeneratedPassphrase()
    }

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

    /**
     * Unauthorized-call errors reach the call only while a call is active; otherwise they are
     * routed like any other error.
     */
    private fun routeErrorEvent(e: Api.ErrorEvent) {
        // Identity-changed always shows the localized text; other codes use the server message, or
        // the numeric code when that message is empty.
        val msg = if (e.code == Api.ApiError.API_SERVER_IDENTITY_CHANGED)
            strings.get(R.string.err_server_identity_changed)
        else e.message.ifEmpty { strings.get(R.string.api_error_code, e.codeValue) }
        // An unauthorized call request fails the active call only.
        if (e.code == Api.ApiError.API_CALL_UNAUTHORIZED &&
            _state.value.call.callId.isNotEmpty()) {
            setCallError(msg); return
        }
        val forbidden = e.code == Api.ApiError.API_FORBIDDEN ||
            e.code == Api.ApiError.API_SERVER_IDENTITY_CHANGED
        // Forbidden errors always set the banner, then still fall through to the current page's
        // field, except on MAIN.
        if (forbidden) {
            _state.update {
                it.copy(accountError = msg)
            }
        }
        // The proxy dialog takes only non-forbidden errors; forbidden ones keep going past it to
        // the page.
        if (proxyDialogOpen && !forbidden) {
            _state.update { it.copy(proxyError = msg) }
            return
        }
        when (_state.value.page) {
            Page.SERVER -> _state.update { it.copy(serverError = msg) }
            Page.REGISTER -> _state.update { it.copy(registerError = msg) }
            Page.LOGIN -> _state.update { it.copy(loginError = msg) }
            Page.UNLOCK -> {
                _state.update { it.copy(unlockError = msg) }
                // The unlock attempt may still lead to MAIN, so the error is kept and shown there
                // as mainLocalError by enterMain.
                if (!forbidden) pendingMainError = msg
            }
            Page.SETPW -> {
                _state.update { it.copy(setpwError = msg) }
                if (!forbidden) pendingMainError = msg
            }
            Page.WELCOME -> _state.update { it.copy(welcomeError = msg) }
            // On MAIN, forbidden errors appear only in the banner.
            Page.MAIN -> if (!forbidden) _state.update {
                when {
                    it.subPage == SubPage.NEWCHAT -> it.copy(newchatError = msg)
                    it.subPage == SubPage.NEWGROUP -> it.copy(newgroupError = msg)
                    it.subPage == SubPage.DEVICES -> it.copy(devicesError = msg)
                    it.subPage == SubPage.SETTINGS -> it.copy(settingsError = msg)
                    // Chat-sheet action failures surface inside the sheet
                    it.currentConvId.isNotEmpty() -> it.copy(chatError = msg)
                    else -> it.copy(mainLocalError = msg)
                }
            }
            Page.WIPED -> {}
        }
    }

    private fun applyState(st: Api.AppState) {
        when (st) {
            Api.AppState.STATE_LOCKED -> {
                // Drop the session identity and return to the unlock page.
                _state.update {
                    it.copy(username = "")
                }
                clearPendingSecrets()
                clearGeneratedPassphrase()
                // The unlock page names the account (and its reset needs the name): ask the core.
                refreshUsername()
                // An unlock error already on screen survives a repeated lock; it is reset only
                // when arriving from another page.
                if (_state.value.page != Page.UNLOCK) {
                    _state.update {
                        it.copy(unlockError = "", unlockRemaining = -1)
                    }
                    setPage(Page.UNLOCK)
                }
            }
            Api.AppState.STATE_WIPED -> {
                _state.update {
                    it.copy(username = "")
                }
                clearPendingSecrets()
                // setPage clears pendingMainError on the way to WIPED.
                setPage(Page.WIPED)
            }
            Api.AppState.STATE_NEEDS_ONBOARDING -> {
                // Mid-onboarding flows must survive this; anything else falls
                // back to WELCOME.
                when (_state.value.page) {
                    // These pages are left untouched, keeping typed input and errors.
                    Page.WELCOME, Page.SERVER, Page.REGISTER, Page.LOGIN, Page.SETPW -> { }
                    else -> {
                        clearPendingSecrets()
                        clearGeneratedPassphrase()
                        pendingMainError = ""
                        _state.update {
                            it.copy(
                                username = "",
                                welcomeError = "", registerUsername = "", registerError = "",
                                loginError = "", setpwError = "", unlockError = "",
                                unlockRemaining = -1, accountError = "",
                            )
                        }
                        refreshServer()
                        setPage(Page.WELCOME)
                    }
                }
            }
            else -> { }
        }
    }

    private fun setPage(p: Page) {
        val page = _state.value.page
        if (page == p) return
        // Any username check still running for REGISTER is invalidated once that page is left.
        if (page == Page.REGISTER) invalidateUsernameCheck()
        if (p == Page.WIPED) pendingMainError = ""
        // An open connection test never outlives a page change.
        if (_state.value.connTest != null) closeConnTest()
        _state.update {
            it.copy(page = p)
        }
        // With the earlier equality check, leaving MAIN means p is not MAIN, so enterMain is never
        // reached here.
        if (page == Page.MAIN) {
            leaveMain()
            return
        }
        if (p == Page.MAIN) enterMain()
    }

    private fun enterMain() {
        setSubPage(SubPage.NONE)
        val pending = pendingMainError
        pendingMainError = ""
        _state.update {
            it.copy(mainLocalError = pending, chatError = "")
        }
        refreshConversations()
        loadAvatar(_state.value.username, -1, force = true)
    }

    private fun leaveMain() {
        setSubPage(SubPage.NONE)
        // Everything tied to the main page resets when it is left.
        _state.update {
            it.copy(
                mainLocalError = "", conversations = emptyList(),
                currentConvId = "",
                messages = emptyList(),
                newchatError = "",
                newgroupError = "", chatError = "", devicesError = "",
                presence = PresenceText.UNKNOWN,
                members = emptyList(),
                avatars = emptyMap(),
                settingsError = "",
            )
        }
        // Cleared with the avatars map so a version is never recorded for an image no longer in
        // state.
        avatarVersions.clear()
        clearCall()
        endedCalls.clear()
    }

    private fun setSubPage(p: SubPage) {
        // Bumped, and any user search cancelled, even when the sub-page is unchanged.
        subPageSeq++
        cancelUserSearch()
        if (_state.value.subPage == p) return
        if (_state.value.connTest != null) closeConnTest()
        _state.update {
            it.copy(subPage = p)
        }
    }

    private fun refreshConversations() {
        val cmd = Api.Command.newBuilder().apply {
            listConversations = Api.ListConversations.getDefaultInstance()
        }.build()
        send(cmd, user = false) { r ->
            if (_state.value.page != Page.MAIN) return@send
            if (r.error == Api.ApiError.API_OK && r.hasConversations()) {
                _state.update {
                    it.copy(
                        conversations = ConvList.merge(
                            it.conversations, r.conversations.itemsList),
                    )
                }
                // Load avatars for direct conversations (peer user id = conv id).
                for (rc in r.conversations.itemsList) {
                    if (rc.kind == Api.ConvKind.CONV_DIRECT)
                        loadAvatar(rc.convId, rc.avatarVersion)
                }
            } else {
                _state.update { it.copy(mainLocalError = errorText(r)) }
            }
        }
    }

    /** Resets the conversation view to [convId] and loads its latest messages. */
    fun openConversation(convId: String) {
        if (convId.isEmpty()) return
        // A search without a sub-page belongs to the open conversation, so it is stale once the
        // conversation changes.
        if (_state.value.subPage == SubPage.NONE) cancelUserSearch()
        val existing = _state.value.conversations.firstOrNull { it.convId == convId }
        // A conversation not yet in the list is treated as direct.
        val kind = existing?.kind ?: ConvRow.KIND_DIRECT
        _state.update {
            it.copy(
                currentConvId = convId,
                currentTitle = existing?.title.orEmpty(),
                currentKind = kind,
                messages = emptyList(),
                members = emptyList(),
                currentGroupActive = true,
                currentIsCreator = false,
                chatError = "",
                presence = PresenceText.UNKNOWN,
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
                _state.update { it.copy(chatError = errorText(r)) }
            }
        }
        // A group loads its members, then each member's fingerprint; a direct conversation's id is
        // passed as the peer's username.
        if (kind == ConvRow.KIND_GROUP) refreshGroup() else loadFingerprint(convId)
    }

    fun closeConversation() {
        if (_state.value.subPage == SubPage.NONE) cancelUserSearch()
        _state.update {
            it.copy(
                currentConvId = "",
                currentTitle = "",
                currentKind = "",
                messages = emptyList(),
                members = emptyList(),
                currentGroupActive = true,
                currentIsCreator = false,
                chatError = "",
                presence = PresenceText.UNKNOWN,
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
                _state.update { it.copy(chatError = errorText(r)) }
            }
        }
    }

    private fun applyGroup(g: Api.GroupInfo) {
        _state.update {
            it.copy(
                members = Members.rows(g.membersList, it.username, g.creator),
                currentGroupActive = g.active,
                currentIsCreator = Members.isCreator(it.username, g.creator),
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
                    _state.update { it.copy(chatError = errorText(r)) }
                    // With no collector the event is lost; with slow collectors, at most 16 are
                    // buffered before tryEmit drops further ones.
                    _sendFailed.tryEmit(SendFailure(convId, text))
                } else {
                    // The failure belongs to a conversation no longer shown, so it goes to the
                    // notice instead of the visible error.
                    _state.update { it.copy(mainLocalError = strings.get(R.string.err_not_sent, errorText(r))) }
                }
                return@send
            }
            // Add the echoed message only if its conversation is still the visible one.
            if (convId != _state.value.currentConvId) return@send
            _state.update { it ->
                val messages = if (r.hasMessage()) MessageList.add(it.messages, r.message)
                else it.messages
                // A successful send clears any earlier error, even when no message was echoed.
                it.copy(messages = messages, chatError = "")
            }
        }
    }

    fun showNewChat() {
        setSubPage(SubPage.NEWCHAT)
    }

    fun showNewGroup() {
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
                delay(SEARCH_DEBOUNCE_MS)
                val cmd = Api.Command.newBuilder()
                    .setSearchUsers(Api.SearchUsers.newBuilder().setQuery(q).setLimit(SEARCH_LIMIT)).build()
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
                            result.users.usernamesList.take(SEARCH_LIMIT)
                        } else {
                            emptyList()
                        }
                        _state.update { it.copy(newchatSuggestions = list) }
                    }
                }
            }
        }
    }

    private fun cancelUserSearch() {
        // Bumping searchSeq makes results from any search still in flight stale.
        searchJob?.cancel(); searchJob = null; searchSeq++
        if (_state.value.newchatSuggestions.isNotEmpty()) _state.update { it.copy(newchatSuggestions = emptyList()) }
    }
    fun startDirect(username: String) {
        val u = username.trim()
        if (u.isEmpty()) { _state.update { it.copy(newchatError = strings.get(R.string.username_required)) }; return }
        _state.update { it.copy(newchatError = "") }
        // Replies are dropped if the sub page was closed or reopened, or the page left MAIN,
        // before they arrive.
        val seq = subPageSeq
        send(Api.Command.newBuilder().setStartDirect(Api.StartDirect.newBuilder().setUsername(u)).build()) { r ->
            if (_state.value.page != Page.MAIN || subPageSeq != seq) return@send
            if (r.error == Api.ApiError.API_OK && r.hasConversation()) openCreated(r.conversation)
            else _state.update { it.copy(newchatError = errorText(r)) }
        }
    }
    fun createGroup(name: String, membersCsv: String) = createGroup(name, parseMembers(membersCsv))
    fun createGroup(name: String, members: List<String>) {
        val n = name.trim()
        if (n.isEmpty()) { _state.update { it.copy(newgroupError = strings.get(R.string.group_name_required)) }; return }
        val list = members.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        _state.update { it.copy(newgroupError = "") }
        // This capture has the same role as in startDirect: a stale reply must not open a
        // conversation or set an error.
        val seq = subPageSeq
        send(Api.Command.newBuilder().setCreateGroup(Api.CreateGroup.newBuilder().setName(n).addAllMembers(list)).build()) { r ->
            if (_state.value.page != Page.MAIN || subPageSeq != seq) return@send
            if (r.error == Api.ApiError.API_OK && r.hasConversation()) openCreated(r.conversation)
            else _state.update { it.copy(newgroupError = errorText(r)) }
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
            if (r.error != Api.ApiError.API_OK) { _state.update { it.copy(chatError = errorText(r)) }; return@send }
            _state.update { it.copy(chatError = "") }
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
        viewModelScope.launch { addMembers(list, owner) }
    }
    fun removeMember(username: String) {
        val s = _state.value
        if (username.isEmpty() || s.currentConvId.isEmpty() || !s.currentIsGroup) return
        sendGroupCommand(Api.Command.newBuilder().setRemoveMember(Api.RemoveMember.newBuilder().setGroupId(s.currentConvId).setUsername(username)).build())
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
    private fun startPresence(convId: String, kind: String) { if (kind == ConvRow.KIND_DIRECT) queryPresence(convId) }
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
                _state.update { it.copy(presence = PresenceText.of(item.state)) }
            }
        }
    }

    // ---- Поиск сообщений ----
    fun search(query: String) {
        // The chat id is captured before the request so the reply can be checked against the chat
        // that is open when it arrives.
        val convId = _state.value.currentConvId
        val q = query.trim()
        // The search stays open even for an empty query, so the field remains visible while
        // results are cleared.
        _state.update { it.copy(searchActive = true) }
        if (q.isEmpty() || convId.isEmpty()) {
            _state.update { it.copy(searchResults = emptyList()) }
            return
        }
        val cmd = Api.Command.newBuilder()
            .setSearchMessages(
                Api.SearchMessages.newBuilder().setConvId(convId).setQuery(q).setLimit(50)
            ).build()
        send(cmd, false) { r ->
            // Ответ устарел, если чат сменился или поиск закрыт.
            val s = _state.value
            if (convId != s.currentConvId || !s.searchActive) return@send
            if (r.error == Api.ApiError.API_OK && r.hasMessages()) {
                _state.update { it.copy(searchResults = r.messages.itemsList) }
            } else {
                _state.update { it.copy(chatError = errorText(r)) }
            }
        }
    }

    // ---- Ошибки чата / настроек ----
    fun reportChatError(text: String) {
        // With no chat open, the error is discarded.
        if (_state.value.currentConvId.isNotEmpty()) {
            _state.update { it.copy(chatError = text) }
        }
    }

    fun reportSettingsError(text: String) {
        // Clears the saved notice so success and error are never shown together.
        _state.update { it.copy(settingsError = text, settingsSaved = "") }
    }

    fun openSearch() {
        _state.update { it.copy(searchActive = true, searchResults = emptyList()) }
    }

    fun closeSearch() {
        _state.update { it.copy(searchActive = false, searchResults = emptyList()) }
    }

    private fun sendChat(convId: String, cmd: Api.Command) {
        send(cmd) { r ->
            if (_state.value.page != Page.MAIN) return@send // ушли из чата — результат нерелевантен
            if (r.error == Api.ApiError.API_OK) {
                // A successful reply for a chat that is no longer open is dropped, so its message
                // never lands in another chat's list.
                if (convId != _state.value.currentConvId) return@send
                _state.update {
                    val msg = if (r.hasMessage()) MessageList.add(it.messages, r.message)
                    else it.messages
                    it.copy(messages = msg, chatError = "")
                }
            } else if (convId == _state.value.currentConvId) {
                // Ошибка в открытом чате — показываем её в ChatScreen.
                _state.update { it.copy(chatError = errorText(r)) }
            } else {
                // Диалог уже не открыт — ошибка уходит в общее уведомление.
                _state.update { it.copy(mainLocalError = strings.get(R.string.err_not_sent, errorText(r))) }
            }
        }
    }

    // ---- Стикеры ----
    fun sendSticker(stickerId: String, emoji: String) {
        val convId = _state.value.currentConvId
        // This does nothing when no chat is open or sending is not allowed.
        if (convId.isEmpty() || !_state.value.canSend) return
        val cmd = Api.Command.newBuilder().setSendSticker(
            Api.SendSticker.newBuilder().setConvId(convId).setPack(STICKER_PACK)
                .setStickerId(stickerId).setEmoji(emoji)
        ).build()
        sendChat(convId, cmd)
    }

    // ---- Вложения ----
    fun sendAttachment(a: OutgoingAttachment) {
        val convId = _state.value.currentConvId
        if (convId.isEmpty() || !_state.value.canSend) return
        // The limit is 20 × 1024 × 1024 = 20,971,520 bytes, and a file of exactly that size is
        // still sent.
        if (a.data.isEmpty() || a.data.size > MAX_ATTACHMENT) {
            // Пустое или слишком большое (больше 20 МиБ) вложение не отправляем.
            _state.update { it.copy(chatError = strings.get(R.string.err_attachment_size)) }
            return
        }
        val cmd = Api.Command.newBuilder().setSendAttachment(
            Api.SendAttachment.newBuilder()
                .setConvId(convId)
                .setKind(if (a.image) Api.MessageKind.MSG_IMAGE else Api.MessageKind.MSG_FILE)
                .setData(ByteString.copyFrom(a.data))
                .setFileName(a.fileName).setMime(a.mime)
                .setWidth(a.width).setHeight(a.height)
                .setThumbnail(ByteString.copyFrom(a.thumbnail))
                .setCaption(a.caption)
        ).build()
        sendChat(convId, cmd)
    }

    // ---- Голосовые ----
    fun sendVoice(pcm: ByteArray) {
        val convId = _state.value.currentConvId
        // A buffer under two bytes is dropped silently, with no error shown, unlike an attachment
        // of the wrong size.
        if (convId.isEmpty() || !_state.value.canSend || pcm.size < 2) return
        val cmd = Api.Command.newBuilder()
            .setSendVoice(
                Api.SendVoice.newBuilder().setConvId(convId).setPcm(ByteString.copyFrom(pcm))
            ).build()
        sendChat(convId, cmd)
    }

    // ---- Скачивание ----
    fun download(msgId: String) {
        if (msgId.isEmpty()) return
        // The progress entry starts at 0 before the request. Here it is removed only on error, and
        // on success it stays as is.
        _state.update { it.copy(progress = it.progress + (msgId to 0f)) }
        val cmd = Api.Command.newBuilder()
            .setDownloadAttachment(Api.DownloadAttachment.newBuilder().setMsgId(msgId))
            .build()
        send(cmd, false) { r ->
            if (r.error != Api.ApiError.API_OK) {
                // Запрос не удался — снимаем прогресс и показываем ошибку в чате.
                _state.update { it.copy(
                    progress = it.progress - msgId,
                    chatError = errorText(r),
                ) }
            }
        }
    }

    suspend fun attachment(msgId: String): Api.AttachmentData? {
        val r = core.call(
            Api.Command.newBuilder().setGetAttachment(Api.GetAttachment.newBuilder().setMsgId(msgId)).build()
        )
        // Any error or missing attachment yields null, and the state is not touched.
        return if (r.error == Api.ApiError.API_OK && r.hasAttachment()) r.attachment else null
    }

    suspend fun voicePcm(msgId: String): ByteArray? {
        val r = core.call(
            Api.Command.newBuilder().setDecodeVoice(Api.DecodeVoice.newBuilder().setMsgId(msgId)).build()
        )
        // Returns null on error or when the reply has no voice data.
        return if (r.error == Api.ApiError.API_OK && r.hasVoice()) r.voice.pcm.toByteArray() else null
    }


    /** fetch [user]'s avatar. unless [force] is set, skip it when [version] is unknown
     * or already fetched. */
    private fun loadAvatar(user: String, version: Long, force: Boolean = false) {
        if (user.isEmpty()) return
        if (!force) {
            // a version of 0 or less is treated as unknown
            if (version <= 0L) return
            if (avatarVersions[user] == version) return
        }
        // the version is recorded before the reply arrives, so a second call with the same version
        // while the first is in flight is skipped; a forced call records even a version of 0
        avatarVersions[user] = version
        send(
            Api.Command.newBuilder().setGetAvatar(Api.GetAvatar.newBuilder().setUsername(user)).build(),
            false,
        ) { r ->
            if (_state.value.page != Page.MAIN) return@send  // only applied while on the main page
            if (r.error == Api.ApiError.API_OK && r.hasAvatar()) {
                // remember the version the server returned
                avatarVersions[user] = r.avatar.version
                val bytes = r.avatar.jpeg.toByteArray()
                _state.update { it.copy(avatars = it.avatars + (user to bytes)) }
            }
        }
    }

    /* ---------- security: identity verification + read history ---------- */

    /** fetch security statuses from the server, optionally for a single [user]. */
    fun getSecurity(user: String = "") {
        // clear the old status first so a stale result isn't shown while the request runs
        _state.update { it.copy(security = null, securityMessage = "") }
        send(
            Api.Command.newBuilder().setGetSecurity(Api.GetSecurity.newBuilder().setUsername(user)).build(),
            false,
        ) { r ->
            if (_state.value.page != Page.MAIN) return@send
            _state.update {
                it.copy(
                    security = if (r.hasSecurity()) r.security else null,
                    securityMessage = if (r.error == Api.ApiError.API_OK) "" else errorText(r),
                )
            }
        }
    }

    /** pin the fingerprint — the "I verified" step after comparing the codes. */
    fun verifyIdentity(user: String, code: String) {
        send(Api.Command.newBuilder().setVerifyIdentity(Api.VerifyIdentity.newBuilder().setUsername(user).setFingerprint(code)).build()) { r ->
            if (r.error == Api.ApiError.API_OK) getSecurity(user) else _state.update { it.copy(securityMessage = errorText(r)) }
        }
    }

    /** toggle the require-verified flag on the server. */
    fun setRequireVerified(enabled: Boolean) {
        send(Api.Command.newBuilder().setSetRequireVerified(Api.SetRequireVerified.newBuilder().setEnabled(enabled)).build()) { r ->
            if (r.error == Api.ApiError.API_OK) getSecurity() else _state.update { it.copy(securityMessage = errorText(r)) }
        }
    }

    /** approve history for [device] after comparing the [code]. */
    fun approveHistory(device: String, code: String) {
        send(Api.Command.newBuilder().setApproveHistory(Api.ApproveHistory.newBuilder().setDeviceId(device).setFingerprint(code)).build()) { r ->
            _state.update {
                it.copy(
                    securityMessage = if (r.error == Api.ApiError.API_OK) strings[R.string.security_approved] else errorText(r),
                )
            }
        }
    }

    /* ---------------- settings: server-side flags and client theme ---------------- */

    /** open the settings page and fetch the settings from the server. */
    fun showSettings() {
        _state.update { it.copy(settingsError = "", settingsSaved = "") }
        // errors are cleared before the page switch, so the settings page opens without old
        // messages
        setSubPage(SubPage.SETTINGS)
        send(
            Api.Command.newBuilder().setGetSettings(Api.GetSettings.getDefaultInstance()).build(),
            false,
        ) { r ->
            if (_state.value.subPage != SubPage.SETTINGS) return@send
            _state.update {
                if (r.error == Api.ApiError.API_OK && r.hasSettings()) it.copy(settings = r.settings)
                else it.copy(settingsError = errorText(r))
            }
        }
    }

    fun setReadReceipts(on: Boolean) = updateSettings { it.setReadReceipts(on) }

    fun setPresenceVisible(on: Boolean) = updateSettings { it.setPresenceVisible(on) }

    /** optimistic full-replace: update settings locally, then send SetSettings, rollback on error. */
    private fun updateSettings(change: (Api.Settings.Builder) -> Unit) {
        // no-op until showSettings has loaded settings; nothing is sent
        val current = _state.value.settings ?: return
        // built from a copy, so current stays unchanged and serves as the rollback value
        val updated = current.toBuilder().also(change).build()
        _state.update { it.copy(settings = updated, settingsError = "") }
        send(Api.Command.newBuilder().setSetSettings(Api.SetSettings.newBuilder().setSettings(updated)).build()) { r ->
            if (r.error == Api.ApiError.API_OK && r.hasSettings()) {
                _state.update { it.copy(settings = r.settings) }
            } else {
                // restores the settings from before this change and shows the server error
                _state.update { it.copy(settings = current, settingsError = errorText(r)) }
            }
        }
    }

    fun setTheme(name: String) {
        // state takes the value read back from prefs, not the raw argument
        prefs.theme = name; _state.update { it.copy(theme = prefs.theme) }
    }

    fun setFollowSystemDark(on: Boolean) {
        prefs.followSystemDark = on; _state.update { it.copy(followSystemDark = on) }
    }

    /** switch app language; false when [lang] is unknown or already active. */
    fun setLanguage(lang: String): Boolean {
        // nothing is stored or changed when false is returned
        if (lang !in UiPrefs.LANGS || lang == _state.value.language) return false
        prefs.language = lang
        _state.update { it.copy(language = lang) }
        return true
    }

    /** upload a ready-made JPEG as own avatar; anything over 64 KiB is rejected locally. */
    fun setAvatar(jpeg: ByteArray) {
        // 65536 bytes = 64 KiB; exactly 65536 is still accepted
        if (jpeg.size > MAX_AVATAR) {
            _state.update { it.copy(settingsError = strings[R.string.err_avatar_size]) }
            return
        }
        // captured before sending, so the uploaded image is stored under the name that was current
        // at call time
        val username = _state.value.username
        _state.update { it.copy(settingsError = "", settingsSaved = "") }
        send(Api.Command.newBuilder().setSetAvatar(Api.SetAvatar.newBuilder().setJpeg(ByteString.copyFrom(jpeg))).build()) { r ->
            if (r.error != Api.ApiError.API_OK) {
                _state.update { it.copy(settingsError = errorText(r)) }
                return@send
            }
            // own image goes straight into the avatar map, without fetching it back from the
            // server
            _state.update { it.copy(avatars = it.avatars + (username to jpeg), settingsSaved = SAVED_AVATAR) }
        }
    }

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
                _state.update { it.copy(settingsError = validation, settingsSaved = "") }
                return
            }
            _state.update { it.copy(settingsError = "", settingsSaved = "") }
            val command = Api.ChangeUnlockPassword.newBuilder()
                .setOldPassword(String(old))
                .setNewPassword(String(new))
                .build()
            send(
                Api.Command.newBuilder().setChangeUnlockPassword(command).build(),
            ) { r ->
                when (r.error) {
                    Api.ApiError.API_OK -> _state.update {
                        it.copy(settingsSaved = SAVED_PASSWORD)
                    }
                    Api.ApiError.API_WRONG_PASSWORD -> _state.update {
                        it.copy(
                            settingsError = if (r.hasUnlock()) {
                                strings.get(
                                    R.string.err_wrong_password_left,
                                    r.unlock.remainingAttempts,
                                )
                            } else strings.get(R.string.api_wrong_password),
                        )
                    }
                    else -> _state.update {
                        it.copy(settingsError = errorText(r))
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
        _state.update { it.copy(devicesError = "") }
        setSubPage(SubPage.DEVICES)
        refreshDevices()
    }

    /** Fetch the account's device list into the devices page. */
    private fun refreshDevices() {
        send(Api.Command.newBuilder().setListDevices(Api.ListDevices.getDefaultInstance()).build(), false) { r ->
            if (_state.value.subPage != SubPage.DEVICES) return@send
            if (r.error != Api.ApiError.API_OK || !r.hasDevices()) {
                _state.update { it.copy(devicesError = errorText(r)) }
            } else {
                val rows = r.devices.itemsList.map { DeviceRow(it.deviceId, it.current) }
                _state.update { it.copy(devices = rows) }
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
                _state.update { it.copy(devicesError = preflightError) }
                return false
            }
            _state.update { it.copy(devicesError = "") }

            val cmd = Api.RemoveDevice.newBuilder()
                .setDeviceId(deviceId)
                .setPassphrase(String(normalized))
                .build()
            send(Api.Command.newBuilder().setRemoveDevice(cmd).build()) { r ->
                if (_state.value.subPage != SubPage.DEVICES) return@send
                if (r.error != Api.ApiError.API_OK) {
                    _state.update { it.copy(devicesError = errorText(r)) }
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
                _state.update { it.copy(chatError = errorText(r)) }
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
                val info = r.server
                _state.update {
                    it.copy(server = ServerUi(
                        configured = info.configured,
                        url = info.url,
                        serverId = info.serverId,
                        fingerprint = groupFingerprint(info.certSha256),
                        proxy = ProxyUi(
                            enabled = info.proxy.enabled,
                            host = info.proxy.host,
                            port = info.proxy.port,
                            username = info.proxy.username,
                            passwordSet = info.proxy.passwordSet,
                        ),
                        address = info.address,
                    ))
                }
            }
        }
    }

    fun goServer(then: String = "") {
        serverThen = then
        // The previous address, probe and error are cleared so the server page opens empty.
        _state.update { it.copy(probe = null, serverError = "") }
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
                    it.copy(probe = ProbeUi(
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
                    address = addr.ifEmpty { s.server.address },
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
                            address = r.connectivity.address,
                            running = false,
                            viaProxy = r.connectivity.viaProxy,
                            websocket = checkUi(r.connectivity.websocket),
                            mediaUdp = checkUi(r.connectivity.mediaUdp),
                            mediaTcp = checkUi(r.connectivity.mediaTcp),
                        ))
                    else ->
                        s.copy(connTest = s.connTest.copy(
                            running = false,
                            websocket = CheckUi("failed", detail = errorText(r)),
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

    fun cancelProbe() {
        _state.update { it.copy(probe = null) }
    }

    fun confirmServer() {
        val probe = _state.value.probe ?: return
        // The probe is captured above, then cleared at once so the dialog closes whatever the
        // reply.
        _state.update { it.copy(probe = null) }
        send(command {
            setConfirmServer(
                Api.ConfirmServer.newBuilder()
                    .setUrl(probe.url).setServerId(probe.serverId).setCertSha256(probe.certSha256)
            )
        }) { r ->
            if (r.error != Api.ApiError.API_OK) {
                _state.update { it.copy(serverError = errorText(r)) }
                return@send
            }
            _state.update {
                it.copy(
                    server = it.server.copy(
                        configured = true, url = probe.url, serverId = probe.serverId,
                        fingerprint = probe.fingerprint, address = probe.address,
                    ),
                )
            }
            refreshServer()
            // Read and reset before navigating so a later confirm cannot reuse an old target; on
            // error it is kept for a retry.
            val then = serverThen
            serverThen = ""
            when (then) {
                THEN_REGISTER -> goRegister()
                THEN_LOGIN -> goLogin()
                else -> goWelcome()
            }
        }
    }

    // --- proxy

    fun setProxyDialogOpen(open: Boolean) {
        proxyDialogOpen = open
        // Opening the dialog clears any error left from an earlier save.
        if (open) _state.update { it.copy(proxyError = "") }
    }

    /** A null password is left out of the request. */
    fun saveProxy(
        enabled: Boolean,
        host: String,
        port: Int,
        username: String,
        password: String?,
        onDone: () -> Unit,
    ) {
        send(command {
            setSetProxy(Api.SetProxy.newBuilder().apply {
                this.enabled = enabled
                this.host = host.trim()
                // A negative port is sent as 0, so -1 becomes 0.
                this.port = port.coerceAtLeast(0)
                this.username = username.trim()
                if (password != null) this.password = password
            })
        }) { r ->
            if (r.error != Api.ApiError.API_OK) {
                _state.update { it.copy(proxyError = errorText(r)) }
                return@send
            }
            _state.update { it.copy(proxyError = "") }
            refreshServer()
            // Called only on success; on error the dialog gets the error text instead.
            onDone()
        }
    }

    // --- helpers

    /** Zeroes and drops the pending passphrase and resets the pending register/login flow. */
    private fun clearPendingSecrets() {
        pendingPassphrase?.fill('\u0000')
        pendingPassphrase = null
        pendingUsername = ""
        mode = Mode.NONE
    }

    private fun clearGeneratedPassphrase() {
        val generated = _state.value.generatedPassphrase ?: return
        // The state drops the array before it is zeroed, so no observer sees a half-cleared value.
        _state.update { it.copy(generatedPassphrase = null) }
        generated.fill('\u0000') // zero the old buffer, not just drop the reference
    }
}
