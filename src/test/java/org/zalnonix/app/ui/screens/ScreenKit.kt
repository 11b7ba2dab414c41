package org.zalnonix.app.ui.screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.text.AnnotatedString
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

/**
 * Frames are driven by hand, the main looper's clock along with Compose's, and nodes are read from
 * the windows' semantics without the idling check: under Robolectric a dialog holding a text field
 * keeps re-measuring its window, so the check never sees the app idle.
 */
fun ComposeTestRule.pump(frames: Int = 1) {
    mainClock.autoAdvance = false
    repeat(frames) {
        mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }
}

/** Every node on screen, dialogs included (merged semantics, as a user meets them). */
fun nodes(): List<SemanticsNode> {
    val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val views = wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<View>
    val out = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    fun find(v: View) {
        if (v is ViewRootForTest && v.isAttachedToWindow) walk(v.semanticsOwner.rootSemanticsNode)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
    }
    views.forEach(::find)
    return out
}

private fun tagOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.TestTag)

fun node(tag: String): SemanticsNode = nodes().firstOrNull { tagOf(it) == tag } ?: error("no node $tag")

/** Runs frames and the main looper (replies of the core thread land there) until [cond] holds. */
fun ComposeTestRule.await(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        pump()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what; on screen: " + nodes().mapNotNull(::tagOf) }
        Thread.sleep(5)
    }
}

fun has(tag: String) = nodes().any { tagOf(it) == tag }

fun ComposeTestRule.awaitTag(tag: String) = await(tag) { has(tag) }

fun ComposeTestRule.gone(tag: String) = await("$tag gone") { !has(tag) }

/** Shown and enabled, as a user needs it to act on it. */
fun ComposeTestRule.awaitEnabled(tag: String) = await("$tag enabled") { has(tag) && enabled(tag) }

fun ComposeTestRule.click(tag: String) {
    awaitEnabled(tag)
    node(tag).config[SemanticsActions.OnClick].action!!.invoke()
    pump(20)
}

fun ComposeTestRule.type(tag: String, text: String) {
    awaitEnabled(tag)
    node(tag).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    pump(5)
}

fun text(tag: String): String = node(tag).config.getOrNull(SemanticsProperties.Text)?.joinToString("") ?: ""

fun enabled(tag: String) = SemanticsProperties.Disabled !in node(tag).config

fun toggled(tag: String) = node(tag).config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On

/** Nodes whose test tag starts with [prefix]. */
fun tagged(prefix: String) = nodes().mapNotNull(::tagOf).filter { it.startsWith(prefix) }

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

/** Opens the drawer and waits until it stands fully open. */
fun ComposeTestRule.openDrawer() {
    click("main.menu")
    var last = Float.NaN
    await("drawer open") {
        val x = if (has("main.profile")) node("main.profile").positionInRoot.x else Float.NaN
        (x >= 0f && x == last).also { last = x }
    }
}

fun ComposeTestRule.lockFromDrawer() {
    openDrawer()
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
