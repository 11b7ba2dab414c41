package org.zalnonix.app.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mytg.api.v1.Api

class AppViewModel : ViewModel() {

    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    private var mode: Mode = Mode.NONE
    private var pendingUsername: String = ""
    private var pendingPassphrase: CharArray? = null

    /** Where to go once the probed server is confirmed: "register", "login" or anything else for welcome. */
    private var serverThen: String = ""

    private var proxyDialogOpen: Boolean = false

    private enum class Mode { NONE, REGISTER, LOGIN }

    fun cancelProbe() {
        _state.update { it.copy(probe = null) }
    }

    fun confirmServer() {
        val ps = _state.value.probe ?: return
        // The probe is captured above, then cleared at once so the dialog closes whatever the
        // reply.
        _state.update { it.copy(probe = null) }
        send(command {
            setConfirmServer(
                Api.ConfirmServer.newBuilder()
                    .setUrl(ps.url).setServerId(ps.serverId).setCertSha256(ps.certSha256)
            )
        }) { r ->
            if (r.error != Api.ApiError.API_OK) {
                _state.update { it.copy(serverError = errorText(r)) }
                return@send
            }
            _state.update {
                it.copy(
                    server = it.server.copy(
                        used = true, url = ps.url, serverId = ps.serverId,
                        fingerprint = ps.fingerprint, address = ps.address,
                    ),
                )
            }
            refreshServer()
            // Read and reset before navigating so a later confirm cannot reuse an old target; on
            // error it is kept for a retry.
            val then = serverThen
            serverThen = ""
            when (then) {
                "register" -> goRegister()
                "login" -> goLogin()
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

    companion object {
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
}
