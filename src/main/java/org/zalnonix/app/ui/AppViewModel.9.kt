package org.zalnonix.app.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import com.google.protobuf.ByteString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import mytg.api.v1.Api

class AppViewModel(app: Application) : ViewModel() {

    private val prefs = UiPrefs(app)
    private val strings = Strings(app)
    private val _state = MutableStateFlow(
        AppUiState(
            darkTheme = prefs.theme,
            followSystemDark = prefs.followSystemDark,
            language = prefs.language,
            needsHistoryDecision = prefs.getBool("history_decided", false).not(),
        ),
    )

    val state: StateFlow<AppUiState> = _state

    /** version of each avatar (mine and contacts') we already fetched — skip re-downloading same blob */
    private val avatarVersions = mutableMapOf<String, Long>()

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
        _state.update { it.copy(mySecurity = null, securityError = "") }
        send(
            Api.Command.newBuilder().setGetSecurity(Api.GetSecurity.newBuilder().setUsername(user)).build(),
            false,
        ) { r ->
            if (_state.value.page != Page.MAIN) return@send
            _state.update {
                it.copy(
                    mySecurity = if (r.hasSecurity()) r.security else null,
                    securityError = if (r.error == Api.ApiError.API_OK) "" else errorText(r),
                )
            }
        }
    }

    /** pin the fingerprint — the "I verified" step after comparing the codes. */
    fun verifyIdentity(user: String, code: String) {
        send(Api.Command.newBuilder().setVerifyIdentity(Api.VerifyIdentity.newBuilder().setUsername(user).setFingerprint(code)).build()) { r ->
            if (r.error == Api.ApiError.API_OK) getSecurity(user) else _state.update { it.copy(securityError = errorText(r)) }
        }
    }

    /** toggle the require-verified flag on the server. */
    fun setRequireVerified(enabled: Boolean) {
        send(Api.Command.newBuilder().setSetRequireVerified(Api.SetRequireVerified.newBuilder().setEnabled(enabled)).build()) { r ->
            if (r.error == Api.ApiError.API_OK) getSecurity() else _state.update { it.copy(securityError = errorText(r)) }
        }
    }

    /** approve history for [device] after comparing the [code]. */
    fun approveHistory(device: String, code: String) {
        send(Api.Command.newBuilder().setApproveHistory(Api.ApproveHistory.newBuilder().setDeviceId(device).setFingerprint(code)).build()) { r ->
            _state.update {
                it.copy(
                    securityError = if (r.error == Api.ApiError.API_OK) strings[org.zalnonix.app.R.string.security_approved] else errorText(r),
                )
            }
        }
    }

    /* ---------------- settings: server-side flags and client theme ---------------- */

    /** open the settings page and fetch the settings from the server. */
    fun showSettings() {
        _state.update { it.copy(settingsError = "", settingsNotice = "") }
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
        prefs.theme = name; _state.update { it.copy(darkTheme = prefs.theme) }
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
        if (jpeg.size > 65536) {
            _state.update { it.copy(settingsError = strings[org.zalnonix.app.R.string.err_avatar_size]) }
            return
        }
        // captured before sending, so the uploaded image is stored under the name that was current
        // at call time
        val username = _state.value.username
        _state.update { it.copy(settingsError = "", settingsNotice = "") }
        send(Api.Command.newBuilder().setSetAvatar(Api.SetAvatar.newBuilder().setJpeg(ByteString.copyFrom(jpeg))).build()) { r ->
            if (r.error != Api.ApiError.API_OK) {
                _state.update { it.copy(settingsError = errorText(r)) }
                return@send
            }
            // own image goes straight into the avatar map, without fetching it back from the
            // server
            _state.update { it.copy(avatars = it.avatars + (username to jpeg), settingsNotice = "avatar") }
        }
    }
}
