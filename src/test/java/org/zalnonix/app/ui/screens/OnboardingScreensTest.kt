/*
 * Walks the pre-account screens from a fresh install: choosing and trusting a server, editing the
 * proxy, running the connectivity test, registering, and logging in. Every test starts at the
 * welcome page via launchApp and drives it through the shared tag helpers. Registering and logging
 * in both end on the set-password page before reaching the conversation list. A Peer stands for an
 * account that already exists on the server.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.zalnonix.app.testing.Peer
import org.zalnonix.app.testing.SERVER_ADDRESS
import org.zalnonix.app.testing.uniqueName
import org.zalnonix.host.HostRunner

/** Server choice, proxy, connectivity test, register and log in, from a fresh install. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingScreensTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun chooseServer() {
        launchApp()
        rule.click("welcome.changeServer")
        // An empty address is rejected before any probe, so no trust dialog opens.
        rule.type("server.address", "")
        rule.click("server.connect")
        rule.awaitTag("server.error")
        assertFalse(has("servertrust.dialog"))

        rule.type("server.address", SERVER_ADDRESS)
        rule.click("server.connect")
        rule.awaitTag("servertrust.dialog")
        // The trust dialog shows a non-blank fingerprint for the probed server.
        assertTrue(text("servertrust.fingerprint").isNotBlank())
        rule.click("servertrust.confirm")
        rule.await("server on welcome") { has("welcome.server") && SERVER_ADDRESS in text("welcome.server") }
    }

    @Test fun proxySaveAndClearPassword() {
        launchApp()
        rule.click("welcome.changeServer")
        rule.click("server.proxy")
        rule.click("proxy.enabled")
        rule.type("proxy.host", "proxy.test")
        rule.type("proxy.port", "1080")
        rule.type("proxy.username", "pu")
        rule.type("proxy.password", "secret")
        rule.click("proxy.save")
        rule.gone("proxy.sheet")
        // The server page summarises the saved proxy, including its host.
        rule.await("proxy summary") { "proxy.test" in text("server.proxy") }

        // A stored password: blank keeps it, the clear button drops it.
        rule.click("server.proxy")
        rule.click("proxy.clearPassword")
        rule.click("proxy.save")
        rule.gone("proxy.sheet")
        rule.click("server.proxy")
        rule.awaitTag("proxy.host")
        // With the password dropped, the reopened sheet has nothing to clear.
        assertFalse(has("proxy.clearPassword"))
        rule.click("proxy.cancel")
        rule.gone("proxy.sheet")
    }

    @Test fun connectivityTestRunsRetriesAndCloses() {
        launchApp()
        rule.click("welcome.changeServer")
        rule.type("server.address", SERVER_ADDRESS)
        rule.click("server.test")
        rule.awaitTag("conntest.sheet")
        assertTrue(SERVER_ADDRESS in text("conntest.address"))
        // All three checks (WebSocket, media over UDP and media over TCP) report a status.
        rule.awaitTag("conntest.websocket.status")
        rule.awaitTag("conntest.mediaUdp.status")
        rule.awaitTag("conntest.mediaTcp.status")

        // Retry runs again and repopulates at least the WebSocket row.
        rule.click("conntest.retry")
        rule.awaitTag("conntest.websocket.status")
        rule.click("conntest.close")
        rule.gone("conntest.sheet")
        rule.awaitTag("server.address")
    }

    @Test fun registerNewAccount() {
        val taken = Peer(uniqueName("taken"))
        launchApp()
        rule.click("welcome.register")
        rule.trustServer() // no server chosen yet: the server page comes first

        rule.type("register.username", taken.username)
        // The taken name shows an error.
        rule.awaitTag("register.usernameError")
        // type sets the whole field through SetText, so the new name replaces the taken one.
        rule.type("register.username", uniqueName("reg"))
        rule.await("name checked") { !has("register.usernameChecking") && !has("register.usernameError") }

        // One key event per count, ENTROPY_EVENTS times, before the passphrase is shown.
        repeat(ENTROPY_EVENTS) { rule.onNodeWithTag("register.entropyPad").performTextInput("k") }
        rule.awaitTag("register.passphrase")
        assertTrue(text("register.passphrase").isNotBlank())
        // Submit stays disabled until the user confirms the passphrase is saved.
        assertFalse(enabled("register.submit"))
        rule.click("register.confirmSaved")
        rule.click("register.submit")

        // "short" is refused with an error; the set-password page stays until a valid password is
        // given.
        rule.setPassword("short")
        rule.awaitTag("setpw.error")
        rule.setPassword(PASSWORD)
        rule.awaitTag("main.convList")
        taken.close()
    }

    @Test fun logInOnSecondDevice() {
        val peer = Peer(uniqueName("twin")) // the account, made on another device
        launchApp()
        rule.click("welcome.login")
        rule.trustServer()

        // logIn always fills the set-password page, so this wrong passphrase is judged after that
        // page and leads back to login with an error.
        rule.logIn(peer.username, "wrong words entirely")
        rule.awaitTag("login.error")
        rule.logIn(peer.username, peer.passphrase)
        rule.awaitTag("main.convList")
        peer.close()
    }
}
