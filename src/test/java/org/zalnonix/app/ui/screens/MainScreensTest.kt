package org.zalnonix.app.ui.screens

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.nio.file.Files
import mytg.api.v1.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.zalnonix.app.core.CoreBridge
import org.zalnonix.app.core.ServerConfig
import org.zalnonix.app.testing.MemorySecretStore
import org.zalnonix.app.testing.Peer
import org.zalnonix.app.testing.SERVER_ADDRESS
import org.zalnonix.app.testing.onboardApp
import org.zalnonix.app.testing.run
import org.zalnonix.app.testing.uniqueName
import org.zalnonix.host.HostRunner

/** The jobs of the main page: new chats and groups, devices, and incoming calls. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainScreensTest {
    @get:Rule val rule = createEmptyComposeRule()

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
        rule.await("chat open") { !has("newchat.username") && !has("main.convList") }
        assertTrue(appConversations().any { it.kind == Api.ConvKind.CONV_DIRECT && it.title == peer.username })
        peer.close()
    }

    @Test fun newGroupWithTwoMembers() {
        val short = uniqueName("gm")
        val picked = Peer(short + "x")
        val typed = Peer(short) // part of the picked name, still a member of its own
        openMain()
        rule.openDrawer()
        rule.click("main.newGroup")
        rule.type("newgroup.name", "crew")
        rule.type("newgroup.members", picked.username)
        rule.click("newgroup.suggestion.${picked.username}")
        rule.awaitTag("newgroup.chip.${picked.username}")
        rule.type("newgroup.members", typed.username)
        rule.click("newgroup.submit")
        rule.gone("newgroup.name")

        val group = appConversations().single { it.kind == Api.ConvKind.CONV_GROUP && it.title == "crew" }
        val members = app.core!!.run(command { setGetGroup(Api.GetGroup.newBuilder().setGroupId(group.convId)) }).group.membersList
        assertTrue(members.containsAll(listOf(picked.username, typed.username)))
        picked.close(); typed.close()
    }

    @Test fun devicesListAndRemoval() {
        val user = uniqueName("dv")
        val passphrase = onboardApp(user)
        val other = secondDevice(user, passphrase)
        launchApp()
        rule.openDrawer()
        rule.click("main.devices")
        rule.awaitTag("devices.list")
        rule.await("both devices") { tagged("devices.remove.").size == 1 } // none for this device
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
        fun ring(): String = peer.call(command { setStartCall(Api.StartCall.newBuilder().setConvId(conv)) })
            .also { assertEquals(Api.ApiError.API_OK, it.error) }.call.callId

        ring()
        rule.awaitTag("call.incoming")
        assertEquals(peer.username, text("call.caller"))
        rule.click("call.accept")
        rule.awaitTag("call.mute")
        assertFalse(toggled("call.mute"))
        rule.click("call.mute")
        rule.await("muted") { toggled("call.mute") }
        rule.click("call.hangup")
        rule.click("call.close")
        rule.awaitTag("main.convList")

        val second = ring()
        rule.click("call.reject")
        rule.gone("call.incoming")
        peer.await { it.hasCallState() && it.callState.call.callId == second && it.callState.call.state == Api.CallState.CALL_ENDED }
    }

    /** Another device of [user]: a second core in this JVM logged in with the passphrase. */
    private fun secondDevice(user: String, passphrase: String): CoreBridge {
        val b = CoreBridge.open(ServerConfig().toOpenConfig(Files.createTempDirectory("dev2").toFile()), MemorySecretStore())
        val probe = b.run(command { setProbeServer(Api.ProbeServer.newBuilder().setAddress(SERVER_ADDRESS)) }).serverProbe
        b.run(command {
            setConfirmServer(Api.ConfirmServer.newBuilder().setUrl(probe.url).setServerId(probe.serverId).setCertSha256(probe.certSha256))
        })
        val r = b.run(command {
            setLogin(Api.Login.newBuilder().setUsername(user).setPassphrase(passphrase).setUnlockPassword(PASSWORD))
        })
        check(r.error == Api.ApiError.API_OK) { r.errorMessage }
        return b
    }
}
