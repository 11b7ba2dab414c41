/*
 * Covers jobs started from the main page. openMain onboards a user, launches MainActivity and
 * waits for the conversation list. Tests then drive dialogs by tag through the shared helpers and
 * check results against the app's core, via appConversations or GetGroup, or through a Peer's API
 * calls and events. Peers are created before the app so their names exist to be suggested, and
 * each test closes its peers at the end.
 */
package org.zalnonix.app.ui.screens

import android.Manifest
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import mytg.api.v1.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.zalnonix.app.testing.Peer
import org.zalnonix.app.testing.onboardApp
import org.zalnonix.app.testing.run
import org.zalnonix.app.testing.secondDevice
import org.zalnonix.app.testing.uniqueName
import org.zalnonix.host.HostRunner

/** The jobs of the main page: new chats and groups, devices, and incoming calls. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainScreensTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Returns the passphrase so tests can re-enter it, for example to remove a device.
     */
    private fun openMain(user: String = uniqueName("me")): String {
        val passphrase = onboardApp(user)
        launchApp()
        rule.awaitTag("main.convList")
        return passphrase
    }

    @Test fun newDirectChatFromSuggestion() {
        val peer = Peer(uniqueName("nc"))
        openMain()
        rule.click("main.newChat")
        rule.type("newchat.username", peer.username)
        rule.click("newchat.suggestion.${peer.username}")
        // The chat counts as open once both the new-chat field and the conversation list are gone.
        rule.await("chat open") { !has("newchat.username") && !has("main.convList") }
        assertTrue(appConversations().any { it.kind == Api.ConvKind.CONV_DIRECT && it.title == peer.username })
        peer.close()
    }

    @Test fun suggestionHighlightWhereLowercasingLengthensTheName() {
        // The composable is set directly. İ lowercases to two chars, so an index found in the
        // lowercased name lands one char past the same place in the original; the row text must
        // still end with the whole name.
        launchApp().onActivity { it.setContent { UserSuggestionList("list", "row.", listOf("İxa"), emptyMap(), true, {}, "XA") } }
        rule.await("highlighted row") { text("row.İxa").endsWith("İxa") }
    }

    @Test fun newGroupFromTypedSearches() {
        val short = uniqueName("gm")
        val (first, second) = listOf(Peer(short + "dan"), Peer(short + "erin"))
        val me = uniqueName("me")
        openMain(me)
        rule.openDrawer()
        rule.click("main.newGroup")
        rule.type("newgroup.name", "crew")
        // The search text stays in the field; a part of a ticked name is not a member of its own.
        for ((typed, peer) in listOf(first.username to first, short + "er" to second)) {
            rule.type("newgroup.members", typed)
            rule.click("newgroup.suggestion.${peer.username}")
            rule.awaitTag("newgroup.chip.${peer.username}")
        }
        rule.click("newgroup.submit")
        // The dialog's closing is marked by its name field disappearing.
        rule.gone("newgroup.name")

        val group = appConversations().single { it.kind == Api.ConvKind.CONV_GROUP && it.title == "crew" }
        val members = app.core!!.run(command { setGetGroup(Api.GetGroup.newBuilder().setGroupId(group.convId)) }).group.membersList
        // The creator is a member too, alongside both ticked peers.
        assertEquals(setOf(me, first.username, second.username), members.toSet())
        first.close(); second.close()
    }

    @Test fun devicesListAndRemoval() {
        val user = uniqueName("dv")
        val passphrase = onboardApp(user)
        // A second session of the same user provides a removable device.
        val other = secondDevice(user, passphrase)
        launchApp()
        rule.openDrawer()
        rule.click("main.devices")
        rule.awaitTag("devices.list")
        rule.await("both devices") { tagged("devices.remove.").size == 1 } // none for this device
        // Removal requires the account passphrase.
        rule.type("devices.passphrase", passphrase)
        rule.click(tagged("devices.remove.").single())
        rule.await("device removed") { tagged("devices.remove.").isEmpty() }
        other.close()
    }

    @Test fun incomingCallsAcceptedAndRejected() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val peer = Peer(uniqueName("cl"))
        val me = uniqueName("me")
        onboardApp(me)
        launchApp()
        rule.awaitTag("main.convList")
        val conv = peer.call(command { setStartDirect(Api.StartDirect.newBuilder().setUsername(me)) }).conversation.convId
        // Asserts API_OK itself and returns the call id, so each ring can be matched to its
        // events.
        fun ring(): String = peer.call(command { setStartCall(Api.StartCall.newBuilder().setConvId(conv)) })
            .also { assertEquals(Api.ApiError.API_OK, it.error) }.call.callId

        ring()
        rule.awaitTag("call.incoming")
        assertEquals(peer.username, text("call.caller"))
        rule.click("call.accept")
        rule.awaitTag("call.mute")
        // The mute toggle starts off and turns on after one click.
        assertFalse(toggled("call.mute"))
        rule.click("call.mute")
        rule.await("muted") { toggled("call.mute") }
        rule.click("call.hangup")
        rule.click("call.close")
        rule.awaitTag("main.convList")

        val second = ring()
        rule.click("call.reject")
        rule.gone("call.incoming")
        // The rejection must reach the caller as this call id's state turning CALL_ENDED.
        peer.await { it.hasCallState() && it.callState.call.callId == second && it.callState.call.state == Api.CallState.CALL_ENDED }
    }
}
