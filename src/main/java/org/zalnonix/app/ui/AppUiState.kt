package org.zalnonix.app.ui

import mytg.api.v1.Api
import org.zalnonix.app.ui.theme.Palettes

/**
 * Immutable snapshot of everything the screens need.
 */
data class AppUiState(
    val page: Page = Page.WELCOME,
    val username: String = "",
    val busy: Boolean = false,

    val connected: Boolean = false,
    val syncStatus: String = "",
    val insecureStore: Boolean = false,

    // ---- Welcome phase ----
    val generatedPassphrase: CharArray? = null,
    val welcomeError: String = "",
    val loginUsername: String = "",

    // ---- Register form ----
    val registerError: String = "",
    val registerUsername: String = "",
    val usernameAvailable: Boolean = false,
    val usernameChecking: Boolean = false,
    val usernameError: String = "",
    val loginError: String = "",
    val setpwError: String = "",
    /// Inline error shown on the unlock page.
    val unlockError: String = "",
    /// Remaining passcode guesses; -1 = unknown.
    val unlockRemaining: Int = -1,
    /// Main-phase local-operation errors.
    val mainLocalError: String = "",
    /// Sticky account-connection error.
    val accountError: String = "",
    /// Pending device alert; empty when there is none.
    val deviceAlert: String = "",

    // ---- Server / connection ----
    val server: ServerUi = ServerUi(),
    val probe: ProbeUi? = null,
    val connTest: ConnTestUi? = null,
    val serverError: String = "",
    val proxyError: String = "",
    val subPage: SubPage = SubPage.NONE,

    // ---- Data ----
    val conversations: List<ConvRow> = emptyList(),
    val currentConvId: String = "",
    val currentTitle: String = "",
    val currentKind: String = "",
    val messages: List<Api.Message> = emptyList(),
    val members: List<MemberRow> = emptyList(),
    val currentGroupActive: Boolean = true,
    val currentIsCreator: Boolean = false,
    val devices: List<DeviceRow> = emptyList(),
    val newchatError: String = "",
    val newchatSuggestions: List<String> = emptyList(),
    val newgroupError: String = "",
    val chatError: String = "",
    val devicesError: String = "",
    val call: CallUi = CallUi(),
    val groupCalls: Set<String> = emptySet(), // conv_ids with an active group call

    // ---- UI prefs ----
    val theme: String = Palettes.BLUE,
    val followSystemDark: Boolean = false,
    val language: String = UiPrefs.LANG_ZH,
    val presence: String = PresenceText.UNKNOWN,

    // ---- search / avatars / fingerprints ----
    val searchActive: Boolean = false,
    val searchResults: List<Api.Message> = emptyList(),
    /// username → avatar bytes.
    val avatars: Map<String, ByteArray> = emptyMap(),
    /// username → key fingerprint.
    val fingerprints: Map<String, String> = emptyMap(),

    // ---- file transfer progress ----
    val progress: Map<String, Float> = emptyMap(),

    // ---- settings & security ----
    val security: Api.SecurityInfo? = null,
    val securityMessage: String = "",
    val settings: Api.Settings? = null,
    val settingsError: String = "",
    val settingsSaved: String = "",
) {
    // Only the exact string "group" counts; any other kind, including empty, is treated as not a
    // group.
    val currentIsGroup: Boolean get() = currentKind == ConvRow.KIND_GROUP
    // With no conversation selected (empty id) sending is off; a non-group conversation needs
    // nothing more, and a group also needs currentGroupActive.
    val canSend: Boolean
        get() = currentConvId.isNotEmpty() && (!currentIsGroup || currentGroupActive)
    // Only a group counts here: a non-group conversation id found in groupCalls is ignored.
    val currentGroupCall: Boolean
        get() = currentIsGroup && groupCalls.contains(currentConvId)

    /// The main page's inline error: the sticky account error first, then any local
    /// operation error.
    val mainError: String
        get() =
            if (accountError.isEmpty()) {
                // With no account error the local error passes through unchanged, so an empty
                // result means there is no error at all.
                mainLocalError
            } else if (mainLocalError.isEmpty() || mainLocalError == accountError) {
                // An identical local error is not repeated: "offline" in both gives "offline",
                // while "offline" and "save failed" give "offline\nsave failed".
                accountError
            } else {
                "$accountError\n$mainLocalError"
            }
}
