/*
 * Exercises locking through the shared screen helpers, which drive Compose frames and the main
 * looper by hand. Each test onboards a unique user and launches MainActivity. Time away is
 * simulated by moving the scenario to CREATED and advancing the looper's clock with idleFor, so
 * lock timers fire without any real waiting. Before resuming, a screen-off broadcast is sent while
 * in the background. Wrong unlock attempts are repeated until the wipe notice appears.
 */
package org.zalnonix.app.ui.screens

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import java.time.Duration
import mytg.api.v1.Api
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.zalnonix.app.testing.onboardApp
import org.zalnonix.app.testing.run
import org.zalnonix.app.testing.uniqueName
import org.zalnonix.host.HostRunner

/** Locking and unlocking, the background lock, the wipe and the account reset. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LockScreensTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Advances the main looper's clock by d and runs every task that falls due in that span.
     */
    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    @Test fun lockFromDrawerAndUnlock() {
        onboardApp(uniqueName("lk"))
        launchApp()
        rule.lockFromDrawer()
        rule.unlock("wrongpass")
        rule.awaitTag("unlock.error")
        rule.awaitTag("unlock.remaining")
        // The remaining-attempts text must contain a count.
        assertTrue(text("unlock.remaining").any { it.isDigit() })
        rule.unlock(PASSWORD)
        rule.awaitTag("main.convList")
    }

    @Test fun leavingForThirtySecondsOrScreenOffLocks() {
        onboardApp(uniqueName("bg"))
        val scenario = launchApp()
        rule.awaitTag("main.convList")

        scenario.moveToState(Lifecycle.State.CREATED)
        // Thirty-one seconds, just past the thirty-second limit the test name gives.
        idle(Duration.ofSeconds(31))
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.awaitTag("unlock.password")
        rule.unlock(PASSWORD)
        rule.awaitTag("main.convList")

        // A short absence keeps the app open...
        scenario.moveToState(Lifecycle.State.CREATED)
        idle(Duration.ofSeconds(5))
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Twenty frames give a pending lock time to show before the check that it did not.
        rule.pump(20)
        assertTrue(has("main.convList"))

        // ...unless the screen goes off meanwhile.
        scenario.moveToState(Lifecycle.State.CREATED)
        // One second in the background, well under the limit, so the screen-off broadcast is the
        // only cause of the lock.
        idle(Duration.ofSeconds(1))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(Duration.ofSeconds(1))
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.pump(20)
        rule.await("locked at screen off", timeoutMs = 2_000) { has("unlock.password") }
    }

    @Test fun wipedAfterLastAttemptThenLogInAgain() {
        val user = uniqueName("wp")
        val passphrase = onboardApp(user)
        launchApp()
        rule.lockFromDrawer()
        var attempts = 0
        // Capped at 20 wrong attempts. Each waits until either the wipe notice appears or the
        // error shows with the reset button enabled again, meaning the reply has landed.
        while (!has("wiped.notice")) {
            check(attempts++ < 20) { "never wiped" }
            rule.unlock("wrongpass")
            rule.await("unlock reply") {
                has("wiped.notice") || (has("unlock.error") && enabled("unlock.resetAccount"))
            }
        }
        rule.click("wiped.relogin")
        // Logging back in works with the passphrase onboardApp returned, so the wipe removed only
        // local data.
        rule.logIn(user, passphrase)
        rule.awaitTag("main.convList")
    }

    @Test fun resetAccountFromUnlock() {
        val user = uniqueName("rs")
        onboardApp(user)
        // Started while locked: the unlock page knows whose account it is.
        app.core!!.run(command { setLock(Api.Lock.getDefaultInstance()) })
        launchApp()
        rule.click("unlock.resetAccount")
        rule.awaitTag("resetaccount.dialog")
        // Confirm stays disabled until the username is typed.
        assertTrue(!enabled("resetaccount.confirm"))
        rule.type("resetaccount.username", user)
        rule.click("resetaccount.confirm")
        rule.awaitTag("welcome.register")
    }
}
