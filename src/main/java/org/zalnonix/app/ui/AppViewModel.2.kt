package org.zalnonix.app.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import mytg.api.v1.Api
import org.zalnonix.app.R

/**
 * App view-model. Secrets typed or generated during onboarding are held only in
 * transient fields here and wiped once they have been sent.
 */
class AppViewModel(private val strings: Strings) : ViewModel() {

    /** Which onboarding flow is active. Kept out of the UI state on purpose. */
    private enum class Mode { NONE, REGISTER, LOGIN }

    private val _state = MutableStateFlow(AppUiState())

    // Number of auth commands (register / login / unlock) sent to the daemon.
    private var authInFlight = 0
    // Daemon writes currently in flight; auth commands are refused while non-zero.
    private var busyCount = 0

    // --- Transient secrets: held only for the in-progress onboarding attempt ----
    private var pendingUsername: String? = null
    private var pendingPassphrase: CharArray? = null
    private var mode: Mode = Mode.NONE

    // Username-availability check.
    private var usernameJob: Job? = null
    // Incremented whenever the check is invalidated. A response is applied only when
    // both the seq and the page still match, so a stale response never touches the
    // state after the user moved on.
    private var usernameSeq = 0L
    private var usernameInFlight = false
    // A username edit arrived while a check was in flight: re-check once when it lands
    // so the displayed availability reflects the latest text.
    private var usernameReady = false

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
                usernameHint = "",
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
        _state.update { it.copy(registerError = "", pwError = "") }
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
        _state.update { it.copy(loginUsername = u, loginError = "", pwError = "") }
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
            _state.update { it.copy(pwError = error) }
            return
        }
        _state.update { it.copy(pwError = "") }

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
                    openPeer = "",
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
        _state.update { it.copy(pwError = errorText(r)) }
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
}
