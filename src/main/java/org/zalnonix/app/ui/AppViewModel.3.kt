package org.zalnonix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mytg.api.v1.Api
import org.zalnonix.app.R
import org.zalnonix.app.call.CallAudioControl
import org.zalnonix.app.core.CoreApi
import org.zalnonix.app.core.internalErrorResult

/**
 * Posts commands to [CoreApi] and maps their results onto [AppUiState].
 */
class AppViewModel private constructor(
    private val strings: Strings,
    private val core: CoreApi,
    private val clock: () -> Long,
    private val audio: CallAudioControl,
) : ViewModel() {

    private val _state = MutableStateFlow(
        AppUiState()
    )

    private var busyCount = 0

    // Number of auth commands still waiting for a result; a background timeout while one is
    // running queues a lock that finishAuth() carries out.
    private var authInFlight = 0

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
            _state.update { it.copy(error = strings.get(R.string.please_wait)) }
            return
        }
        val cmd = Api.Command.newBuilder().apply {
            setResetAccount(Api.ResetAccount.getDefaultInstance())
        }.build()
        send(cmd) { r ->
            if (r.error == Api.ApiError.API_OK) {
                applyState(Api.AppState.STATE_NEEDS_ONBOARDING)
            } else _state.update { it.copy(error = errorText(r)) }
        }
    }

    /** Back to the login form, keeping the username and clearing the entered password. */
    fun relogin() {
        clearPendingSecrets()
        _state.update {
            it.copy(username = it.username, password = "")
        }
        setPage(Page.LOGIN)
    }

    // ----- Background locking -----------------------------------------------------------------
    // Leaving the app starts a 30 s timer; still away after that (or on screen off), a logged-in
    // user is locked and a half-finished public form (LOGIN/REGISTER/SERVER/SETPW) is reset to
    // WELCOME. An auth command still running at that moment is locked by finishAuth() once it
    // succeeds.

    private var backgroundAt: Long? = null
    private var backgroundLockJob: Job? = null
    private var lockAfterAuth = false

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
            _state.update { it.copy(error = "", busOp = -1) }
            lock()
            refreshUsername()
            return true
        }
        return false
    }

    override fun onCleared() {
        // viewModelScope is already cancelled here, so the lock is posted without send().
        core.post(Api.Command.newBuilder().apply { setLock(Api.Lock.getDefaultInstance()) }.build())
        audio.setOnFailure(null)
        audio.stop()
        clearPendingSecrets()
        clearGeneratedPassphrase()
    }

    companion object {
        // Time in the background after which the app locks.
        private const val LOCK_AFTER_MS = 30_000L
    }
}
