package org.zalnonix.app.ui.screens

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import mytg.api.v1.Api
import org.robolectric.Shadows.shadowOf
import org.zalnonix.app.MainActivity
import org.zalnonix.app.MyTgApp
import org.zalnonix.app.testing.run

// What the screen tests share: waiting on the core thread, finding nodes by tag, and the flows
// every job starts with.

const val PASSWORD = "pass1234"

val app: MyTgApp get() = ApplicationProvider.getApplicationContext()

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Runs the main looper (replies of the core thread land there) until [cond] holds. */
fun ComposeTestRule.await(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what; on screen:\n" + onAllNodes(isRoot()).printToString() }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

fun ComposeTestRule.has(tag: String) = onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.awaitTag(tag: String) = await(tag) { has(tag) }

fun ComposeTestRule.gone(tag: String) = await("$tag gone") { !has(tag) }

fun ComposeTestRule.click(tag: String) {
    awaitTag(tag)
    runCatching { onNodeWithTag(tag).performScrollTo() }
    onNodeWithTag(tag).performClick()
}

fun ComposeTestRule.type(tag: String, text: String) {
    awaitTag(tag)
    runCatching { onNodeWithTag(tag).performScrollTo() }
    onNodeWithTag(tag).performTextClearance()
    if (text.isNotEmpty()) onNodeWithTag(tag).performTextInput(text)
}

fun ComposeTestRule.text(tag: String): String =
    onNodeWithTag(tag).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)?.joinToString("") ?: ""

fun ComposeTestRule.enabled(tag: String) =
    !onNodeWithTag(tag).fetchSemanticsNode().config.contains(SemanticsProperties.Disabled)

/** Nodes whose test tag starts with [prefix]. */
fun ComposeTestRule.tagged(prefix: String) = onAllNodes(
    SemanticsMatcher("tag starts with $prefix") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
    },
).fetchSemanticsNodes()

/** On the server page: probe the address in the field and trust the server. */
fun ComposeTestRule.trustServer() {
    click("server.connect")
    click("servertrust.confirm")
}

/** From the login page to the main page (or back to login when the passphrase is wrong). */
fun ComposeTestRule.logIn(username: String, passphrase: String) {
    type("login.username", username)
    type("login.passphrase", passphrase)
    click("login.submit")
    setPassword(PASSWORD)
}

fun ComposeTestRule.setPassword(password: String) {
    type("setpw.password", password)
    type("setpw.confirm", password)
    click("setpw.submit")
}

fun ComposeTestRule.lockFromDrawer() {
    click("main.menu")
    click("main.lock")
    awaitTag("unlock.password")
}

fun ComposeTestRule.unlock(password: String) {
    type("unlock.password", password)
    click("unlock.submit")
}

fun command(build: Api.Command.Builder.() -> Unit): Api.Command = Api.Command.newBuilder().apply(build).build()

/** The conversations of the app's own core. */
fun appConversations(): List<Api.Conversation> =
    app.core!!.run(command { setListConversations(Api.ListConversations.getDefaultInstance()) }).conversations.itemsList
