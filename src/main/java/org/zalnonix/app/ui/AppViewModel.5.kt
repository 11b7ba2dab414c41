package org.zalnonix.app.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import mytg.api.v1.Api
import org.zalnonix.app.R

class AppViewModel(
    /** Localized user-facing strings. */
    private val strings: Strings,
) : ViewModel() {

    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state

    /** True while the proxy dialog is shown; non-forbidden errors go to it. */
    private var proxyDialogOpen = false

    /** Bumped on every sub-page transition. */
    private var subPageSeq = 0L

    /** A pending error to surface once MAIN mounts. */
    private var pendingMainError = ""
    /** Calls this session already ended. */
    private val endedCalls = mutableSetOf<String>()
    /** Avatar versions loaded in this session. */
    private val avatarVersions = mutableMapOf<String, Long>()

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
                it.copy(bannerError = msg)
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
            Page.REGISTER -> _state.update { it.copy(regError = msg) }
            Page.LOGIN -> _state.update { it.copy(loginError = msg) }
            Page.UNLOCK -> {
                _state.update { it.copy(unlockError = msg) }
                // The unlock attempt may still lead to MAIN, so the error is kept and shown there
                // as convError by enterMain.
                if (!forbidden) pendingMainError = msg
            }
            Page.SETPW -> {
                _state.update { it.copy(setPwError = msg) }
                if (!forbidden) pendingMainError = msg
            }
            Page.WELCOME -> _state.update { it.copy(welcomeError = msg) }
            // On MAIN, forbidden errors appear only in the banner.
            Page.MAIN -> if (!forbidden) _state.update {
                when {
                    it.subPage == SubPage.NEWCHAT -> it.copy(newChatError = msg)
                    it.subPage == SubPage.NEWGROUP -> it.copy(newGroupError = msg)
                    it.subPage == SubPage.DEVICES -> it.copy(devicesError = msg)
                    it.subPage == SubPage.SETTINGS -> it.copy(settingsError = msg)
                    // Chat-sheet action failures surface inside the sheet
                    it.currentConvId.isNotEmpty() -> it.copy(sheetError = msg)
                    else -> it.copy(convError = msg)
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
                    it.copy(unlocked = false, username = "")
                }
                clearPendingSecrets()
                clearGeneratedPassphrase()
                // An unlock error already on screen survives a repeated lock; it is reset only
                // when arriving from another page.
                if (_state.value.page != Page.UNLOCK) {
                    _state.update {
                        it.copy(unlockError = "", attemptsLeft = -1)
                    }
                    setPage(Page.UNLOCK)
                }
            }
            Api.AppState.STATE_WIPED -> {
                _state.update {
                    it.copy(unlocked = false, username = "")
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
                                setupSource = "", unlocked = false, username = "",
                                welcomeError = "", regUsername = "", regError = "",
                                loginError = "", setPwError = "", unlockError = "",
                                attemptsLeft = -1, bannerError = "", recovery = "",
                                server = it.server.copy(checking = false),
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
            it.copy(convError = pending, sheetError = "")
        }
        refreshConversations()
        loadAvatar(_state.value.username, -1, force = true)
    }

    private fun leaveMain() {
        setSubPage(SubPage.NONE)
        // Everything tied to the main page resets when it is left.
        _state.update {
            it.copy(
                convError = "", conversations = emptyList(),
                currentConvId = "", peerUser = "", composerDraft = "",
                items = emptyList(), typing = emptyList(),
                atBottom = true, loadingOlder = false,
                pendingAtts = emptyList(), newChatError = "",
                newGroupError = "", sheetError = "", devicesError = "",
                selectedIds = emptySet(), peerStatus = "unknown",
                showInfo = false, members = emptyList(),
                avatars = emptyMap(), displayNames = emptyMap(), drafts = emptyMap(),
                replyTo = null, settingsError = "", identityUser = "",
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
                _state.update { it.copy(convError = errorText(r)) }
            }
        }
    }

}
