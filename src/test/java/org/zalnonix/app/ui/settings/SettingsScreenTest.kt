/*
 * Robolectric UI tests for the settings page of MainActivity. They drive the screen through
 * Compose test tags and then check what the screen shows, what SharedUiPrefs stores, or what the
 * core answers through core.run. Every test registers a fresh user and launches the activity
 * itself; most of them do this through openSettings. The helpers wait up to five seconds for a tag
 * or a text, scroll the node into view where they can, and then act on it. Expected strings come
 * from resources in an explicit locale, and closers gathers the cleanup that tearDown runs.
 */
package org.zalnonix.app.ui.settings

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import java.util.Locale
import mytg.api.v1.Api
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalnonix.app.MainActivity
import org.zalnonix.app.MyTgApp
import org.zalnonix.app.R
import org.zalnonix.app.testing.Peer
import org.zalnonix.app.testing.onboardApp
import org.zalnonix.app.testing.run
import org.zalnonix.app.testing.secondDevice
import org.zalnonix.app.testing.uniqueName
import org.zalnonix.app.ui.SharedUiPrefs
import org.zalnonix.app.ui.theme.Palettes
import org.zalnonix.host.HostRunner

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    /**
     * The empty rule starts no activity; each test launches MainActivity through ActivityScenario
     * and the rule finds its compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<MyTgApp>()
    /**
     * The !! throws if the app has no core, so this is read only after onboardApp.
     */
    private val core get() = app.core!!
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var user: String
    private lateinit var passphrase: String
    /**
     * Cleanup actions run in the order they were added; a test that fails before adding one leaves
     * that resource open.
     */
    private val closers = mutableListOf<() -> Unit>()

    @After fun tearDown() { closers.forEach { it() } }

    /** Registers a fresh user, starts the app on the main page and opens settings from the drawer. */
    private fun openSettings() {
        user = uniqueName("set")
        // The passphrase is kept for logging in a second device of the same account.
        passphrase = onboardApp(user)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        closers += { scenario.close() }
        click("main.menu")
        click("main.settings")
        // The back button's tag appearing is taken as the sign that the settings page is showing.
        waitTag("settings.back")
    }

    /**
     * waitUntil throws once 5000 ms pass, so a tag that never appears fails the test.
     */
    private fun waitTag(tag: String) = rule.waitUntil(5000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    /**
     * With substring matching, the expected text may be part of a longer label.
     */
    private fun waitText(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * waitForIdle lets the click's recomposition settle, so the next step sees the new screen.
     */
    private fun click(tag: String) { waitTag(tag); rule.onNodeWithTag(tag).performScrollToIfNeeded().performClick(); rule.waitForIdle() }
    private fun type(tag: String, text: String) { waitTag(tag); rule.onNodeWithTag(tag).performScrollToIfNeeded().performTextInput(text) }
    /**
     * performScrollTo fails for nodes outside a scrollable container; runCatching ignores that
     * failure and returns the same node either way.
     */
    private fun androidx.compose.ui.test.SemanticsNodeInteraction.performScrollToIfNeeded() =
        runCatching { performScrollTo() }.let { this }

    /**
     * Resolves a string as the app would show it in language lang, e.g.
     * text(R.string.settings_server, "zh"), so assertions do not depend on the JVM's default
     * locale.
     */
    private fun text(id: Int, lang: String, vararg args: Any): String {
        val conf = Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag(lang)) }
        return app.createConfigurationContext(conf).getString(id, *args)
    }

    /**
     * Builds an Api.Command by applying the builder block, e.g. cmd {
     * setStatus(Api.Status.getDefaultInstance()) }.
     */
    private fun cmd(b: Api.Command.Builder.() -> Unit): Api.Command = Api.Command.newBuilder().apply(b).build()

    /** The activity's window drawn into a bitmap, as the screen shows it. */
    private fun shot(): Bitmap {
        // lateinit because it is assigned inside onActivity, which runs the block before
        // returning.
        lateinit var bmp: Bitmap
        scenario.onActivity { a ->
            val v = a.window.decorView
            // The bitmap has the decor view's size, so pixel positions match the window.
            bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        }
        return bmp
    }

    /** The window background beside the page's padding. */
    private fun background(): Int = shot().let { it.getPixel(2, it.height / 2) }

    @Test
    @Config(qualifiers = "night")
    fun themeAndFollowSystemDarkRestyleAndAreStored() {
        openSettings()
        // Under the night qualifier the page still starts on the blue palette, because following
        // the system dark mode is off until switched on.
        assertEquals(Palettes.blue.window.toArgb(), background())
        click("settings.followDark")
        // With following switched on, the night configuration selects the dark palette.
        assertEquals(Palettes.dark.window.toArgb(), background())
        assertTrue(SharedUiPrefs(app).followSystemDark)
        click("settings.followDark")
        assertEquals(Palettes.blue.window.toArgb(), background())
        // Choosing the dark theme gives the dark window even with following switched off.
        click("settings.theme.dark")
        assertEquals(Palettes.dark.window.toArgb(), background())
        assertEquals("dark", SharedUiPrefs(app).theme)
    }

    @Test
    fun languageSwitchShowsTheOtherLanguage() {
        openSettings()
        // The test expects the app to start in Chinese.
        waitText(text(R.string.settings_server, "zh"))
        click("settings.lang.en")
        waitText(text(R.string.settings_server, "en"))
        assertEquals("en", SharedUiPrefs(app).language)
        click("settings.lang.zh")
        waitText(text(R.string.settings_server, "zh"))
    }

    @Test
    fun readReceiptsOffIsSentAndKeptAndARefusalRollsBack() {
        openSettings()
        click("settings.readReceipts")
        // Polls the core until the toggle has reached its stored settings.
        rule.waitUntil(5000) { !core.run(cmd { setGetSettings(Api.GetSettings.getDefaultInstance()) }).settings.readReceipts }
        // Reopened, the page shows what the core keeps.
        click("settings.back")
        click("main.menu")
        click("main.settings")
        waitTag("settings.readReceipts")
        rule.onNodeWithTag("settings.readReceipts").assertIsOff()
        // A change the core refuses goes back to the previous value and shows the error.
        core.close()
        click("settings.presence")
        waitTag("settings.error")
        // Presence is still on, its earlier value, after the refused change.
        rule.onNodeWithTag("settings.presence").assertIsOn()
    }

    @Test
    fun changeUnlockPasswordThenTheNewOneUnlocks() {
        openSettings()
        click("settings.editPassword")
        // A wrong current password costs an attempt and leaves the dialog open.
        type("settings.currentPassword", "wrong-one")
        type("settings.newPassword", "newpass99")
        type("settings.confirmPassword", "newpass99")
        click("settings.savePassword")
        waitTag("settings.error")
        // The expected error names the remaining attempts, so they are read from the core's
        // status.
        val left = core.run(cmd { setStatus(Api.Status.getDefaultInstance()) }).status.remainingAttempts
        rule.onNodeWithTag("settings.error").assertTextEquals(text(R.string.err_wrong_password_left, "zh", left))
        // The test takes pass1234 as the unlock password set during onboarding.
        type("settings.currentPassword", "pass1234")
        type("settings.newPassword", "newpass99")
        type("settings.confirmPassword", "newpass99")
        click("settings.savePassword")
        waitText(text(R.string.password_changed, "zh"))
        click("settings.back")
        click("main.menu")
        // Locking and then unlocking with the new password must lead back to the main page.
        click("main.lock")
        type("unlock.password", "newpass99")
        click("unlock.submit")
        waitTag("main.menu")
    }

    @Test
    fun avatarFromAPickedImageThroughTheCropDialog() {
        openSettings()
        // A 300×200 solid PNG serves as the image the user picks.
        val file = File.createTempFile("pick", ".png")
        file.outputStream().use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        click("settings.changeAvatar")
        // Answers the request that changeAvatar started with the file's URI, as a picker would.
        scenario.onActivity { a ->
            val sa = shadowOf(a)
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        click("avatarCrop.confirm")
        waitText(text(R.string.avatar_updated, "zh"))
        val stored = core.run(cmd { setGetAvatar(Api.GetAvatar.newBuilder().setUsername(user)) }).avatar.jpeg
        // The avatar stored for this user must hold a non-empty jpeg.
        assertTrue(stored.size() > 0)
        click("settings.removeAvatar")
        // A removed avatar reads back as an empty jpeg.
        rule.waitUntil(5000) { core.run(cmd { setGetAvatar(Api.GetAvatar.newBuilder().setUsername(user)) }).avatar.jpeg.isEmpty }
    }

    @Test
    fun verifyAPeersIdentityAndApproveANewDevicesHistory() {
        // A second account, closed in tearDown.
        val bob = Peer(uniqueName("bob")).also { p -> closers += { p.close() } }
        user = uniqueName("set")
        passphrase = onboardApp(user)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        closers += { scenario.close() }
        // A second device of this account logs in; the main page shows its id and code.
        val second = secondDevice(user, passphrase)
        closers += { second.close() }
        waitTag("main.deviceAlertText")
        val alert = rule.onNodeWithTag("main.deviceAlertText").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        // The !! fails the test if the alert lacks an id of dev- plus eight hex digits or a
        // 32-hex-digit code.
        val deviceId = Regex("dev-[0-9a-f]{8}").find(alert)!!.value
        val deviceCode = Regex("[0-9a-f]{32}").find(alert)!!.value
        click("main.menu")
        click("main.settings")
        click("settings.security")
        waitTag("settings.ownCode")
        type("settings.securityUser", bob.username)
        click("settings.lookup")
        waitText(text(R.string.security_unverified, "zh"))
        // Bob's own fingerprint, read from his core, is the code that must verify him.
        val bobCode = bob.call(cmd { setGetSecurity(Api.GetSecurity.getDefaultInstance()) }).security.ownFingerprint
        type("settings.identityCode", bobCode)
        click("settings.verify")
        waitText(text(R.string.security_verified, "zh"))
        // The new device's id and code from the alert approve its history.
        type("settings.device", deviceId)
        type("settings.deviceCode", deviceCode)
        click("settings.approve")
        waitText(text(R.string.security_approved, "zh"))
    }

    @Test
    fun connectivityTestFromSettings() {
        openSettings()
        click("settings.conntest")
        waitTag("conntest.websocket.status")
        // The websocket check must report the OK text.
        rule.onNodeWithTag("conntest.websocket.status").assertTextEquals(text(R.string.conntest_ok, "zh"))
        click("conntest.close")
        // Closing must remove the whole sheet.
        rule.onNodeWithTag("conntest.sheet").assertDoesNotExist()
    }
}
