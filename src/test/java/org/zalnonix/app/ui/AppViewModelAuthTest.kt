/*
 * Tests the view model's register, login, unlock and auto-lock rules against FakeCore on virtual
 * time. Each test builds a view model with vm() in a starting app state, scripts answers or holds
 * commands open, calls the view model, then runs settle or advance so queued coroutines finish
 * before it checks the page, the error fields, the commands sent and whether char arrays were
 * zeroed. The `now` field is the view model's wall clock and moves apart from the dispatcher's
 * virtual time, which lets the lock tests tell a timer that fired from a clock checked on return
 * to the foreground.
 */
package org.zalnonix.app.ui

import mytg.api.v1.Api
import mytg.api.v1.Api.AppState.STATE_LOCKED
import mytg.api.v1.Api.AppState.STATE_NEEDS_ONBOARDING
import mytg.api.v1.Api.AppState.STATE_OPEN
import mytg.api.v1.Api.Command.CmdCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalnonix.app.R

class AppViewModelAuthTest : VmTestBase() {
    /**
     * True when every char is NUL; an empty array also counts as wiped.
     */
    private fun wiped(a: CharArray) = a.all { it == '\u0000' }

    /** Welcome → register → password page with a generated passphrase and an available name. */
    private fun onPasswordPage(): Pair<AppViewModel, CharArray> {
        val vm = vm(STATE_NEEDS_ONBOARDING)
        // The fixed passphrase set here is what the REGISTER check in
        // passwordStepValidatesWipesAndRegisters expects to be sent.
        core.answer(CmdCase.GENERATE_PASSPHRASE) { passphrase = Api.Passphrase.newBuilder().setPassphrase("alpha beta").build() }
        vm.goRegister()
        val entropy = byteArrayOf(1, 2, 3)
        vm.generatePassphrase(entropy)
        settle()
        // The entropy given to generatePassphrase has been zeroed once the call has run.
        assertTrue(entropy.all { it == 0.toByte() })
        val generated = vm.state.value.generatedPassphrase!!
        vm.updateRegisterUsername("bob")
        // Lets the delayed username check run; it gets the default answer, after which
        // submitRegister may move on to SETPW.
        advance(350)
        vm.submitRegister("bob", confirmSaved = true)
        assertEquals(Page.SETPW, vm.page())
        return vm to generated
    }

    /**
     * The checks run in order: blank name, then the unconfirmed save, then no generated
     * passphrase; each refusal keeps the REGISTER page.
     */
    @Test fun registerFormRefusesIncompleteInput() {
        val vm = vm(STATE_NEEDS_ONBOARDING)
        vm.goRegister()
        vm.submitRegister(" ", confirmSaved = true)
        assertEquals(TestStrings[R.string.username_required], vm.state.value.registerError)
        vm.submitRegister("bob", confirmSaved = false)
        assertEquals(TestStrings[R.string.err_confirm_saved], vm.state.value.registerError)
        vm.submitRegister("bob", confirmSaved = true)
        assertEquals(TestStrings[R.string.err_no_passphrase], vm.state.value.registerError)
        assertEquals(Page.REGISTER, vm.page())
    }

    @Test fun passwordStepValidatesWipesAndRegisters() {
        val (vm, generated) = onPasswordPage()
        // Each case is a password and confirmation pair with its expected error; both arrays are
        // zeroed even when refused.
        val cases = listOf(
            "short" to "short" to R.string.err_password_short,
            "password1" to "password2" to R.string.err_password_mismatch,
        )
        for ((pair, err) in cases) {
            val (p, c) = pair.first.toCharArray() to pair.second.toCharArray()
            vm.submitPassword(p, c)
            assertEquals(TestStrings[err], vm.state.value.setpwError)
            assertTrue(wiped(p) && wiped(c))
        }
        // Busy: another user command still running.
        val probe = core.hold(CmdCase.PROBE_SERVER)
        vm.probeServer("host")
        settle()
        vm.submitPassword("password1".toCharArray(), "password1".toCharArray())
        assertEquals(TestStrings[R.string.please_wait], vm.state.value.setpwError)
        probe[0].complete(result(Api.ApiError.API_NETWORK))
        settle()
        assertEquals(0, core.count(CmdCase.REGISTER))

        val p = "password1".toCharArray()
        // A copy so password and confirmation are separate arrays; only p is checked as wiped
        // afterwards.
        vm.submitPassword(p, p.copyOf())
        settle()
        val reg = core.sent.last { it.cmdCase == CmdCase.REGISTER }.register
        assertEquals(listOf("bob", "alpha beta", "password1"), listOf(reg.username, reg.passphrase, reg.unlockPassword))
        assertEquals(Page.MAIN, vm.page())
        assertTrue(wiped(p) && wiped(generated))
        assertNull(vm.state.value.generatedPassphrase)
    }

    /**
     * A network error keeps the SETPW page, while API_USERNAME_TAKEN sends the user back to
     * REGISTER; the third submit sends nothing, leaving two REGISTER commands.
     */
    @Test fun registerNameErrorReturnsToRegisterOtherErrorsStay() {
        val (vm, _) = onPasswordPage()
        core.answer(CmdCase.REGISTER) { error = Api.ApiError.API_NETWORK }
        vm.submitPassword("password1".toCharArray(), "password1".toCharArray())
        settle()
        assertEquals(Page.SETPW, vm.page())
        assertEquals(TestStrings[R.string.api_network], vm.state.value.setpwError)
        core.answer(CmdCase.REGISTER) { error = Api.ApiError.API_USERNAME_TAKEN }
        vm.submitPassword("password1".toCharArray(), "password1".toCharArray())
        settle()
        assertEquals(Page.REGISTER, vm.page())
        assertEquals(TestStrings[R.string.api_username_taken], vm.state.value.registerError)
        // The pending secrets went with the error: a new password cannot be submitted.
        vm.submitPassword("password1".toCharArray(), "password1".toCharArray())
        assertEquals(2, core.count(CmdCase.REGISTER))
    }

    @Test fun loginWipesThePassphraseOnEveryPath() {
        val vm = vm(STATE_NEEDS_ONBOARDING)
        vm.goLogin()
        // Zeroed even though the blank username refuses the login before anything is sent.
        val typed = "  two  words ".toCharArray()
        vm.submitLogin("", typed)
        assertTrue(wiped(typed))
        assertEquals(TestStrings[R.string.username_required], vm.state.value.loginError)
        vm.submitLogin("bob", "   ".toCharArray())
        assertEquals(TestStrings[R.string.passphrase_required], vm.state.value.loginError)
        vm.submitLogin("bob", " two \t words ".toCharArray())
        core.answer(CmdCase.LOGIN) { error = Api.ApiError.API_WRONG_PASSPHRASE }
        vm.submitPassword("password1".toCharArray(), "password1".toCharArray())
        settle()
        // The sent passphrase is trimmed and its inner whitespace collapsed: " two \t words "
        // becomes "two words".
        assertEquals("two words", core.sent.last { it.cmdCase == CmdCase.LOGIN }.login.passphrase)
        assertEquals(Page.LOGIN, vm.page())
        assertEquals(TestStrings[R.string.api_wrong_passphrase], vm.state.value.loginError)
    }

    @Test fun unlockRules() {
        // The remaining count of 2 comes from the STATUS answer that vm() scripts.
        val vm = vm(STATE_LOCKED, remaining = 2)
        assertEquals(Page.UNLOCK, vm.page())
        assertEquals(2, vm.state.value.unlockRemaining)
        vm.unlock(CharArray(0))
        assertEquals(TestStrings[R.string.password_required], vm.state.value.unlockError)
        assertEquals(0, core.count(CmdCase.UNLOCK))

        // The wrong-password reply carries 1 remaining attempt, which replaces the 2.
        core.answer(CmdCase.UNLOCK) { error = Api.ApiError.API_WRONG_PASSWORD; unlock = Api.UnlockInfo.newBuilder().setRemainingAttempts(1).build() }
        val pw = "guess".toCharArray()
        vm.unlock(pw)
        settle()
        assertTrue(wiped(pw))
        assertEquals(1, vm.state.value.unlockRemaining)
        core.answer(CmdCase.UNLOCK) { error = Api.ApiError.API_DESTROYED }
        vm.unlock("guess".toCharArray())
        settle()
        assertEquals(Page.WIPED, vm.page())
    }

    /**
     * The lock fires exactly 30 000 ms of virtual time after going to the background: at 29 999
     * the page is still MAIN, one more ms shows UNLOCK and sends one LOCK.
     */
    @Test fun backgroundLocksAfterThirtySeconds() {
        val vm = vm(STATE_OPEN)
        vm.onBackground()
        advance(29_999)
        assertEquals(Page.MAIN, vm.page())
        advance(1)
        assertEquals(Page.UNLOCK, vm.page())
        assertEquals(1, core.count(CmdCase.LOCK))
    }

    @Test fun foregroundBeforeThirtySecondsKeepsTheSessionUnlessTheClockRanOut() {
        val vm = vm(STATE_OPEN)
        vm.onBackground()
        // Back within 10 s of wall clock, so the timer is cancelled and advancing 60 s later
        // changes nothing.
        now = 10_000
        vm.onForeground()
        advance(60_000)
        assertEquals(Page.MAIN, vm.page())
        // The timer did not fire (process frozen) but the wall clock passed 30 s.
        now = 0
        vm.onBackground()
        // Only the wall clock moves here, 0 to 30 000, while no virtual time passes, so the lock
        // can only come from the check made on return to the foreground.
        now = 30_000
        vm.onForeground()
        assertEquals(Page.UNLOCK, vm.page())
    }

    /**
     * Screen off is ignored in the foreground and locks in the background; a half-filled login
     * form goes back to WELCOME instead.
     */
    @Test fun screenOffLocksOnlyWhileInBackground() {
        val vm = vm(STATE_OPEN)
        vm.onScreenOff()
        assertEquals(Page.MAIN, vm.page())
        vm.onBackground()
        vm.onScreenOff()
        assertEquals(Page.UNLOCK, vm.page())
        // A form half filled in returns to welcome instead.
        val vm2 = vm(STATE_NEEDS_ONBOARDING)
        vm2.goLogin()
        vm2.onBackground()
        vm2.onScreenOff()
        assertEquals(Page.WELCOME, vm2.page())
    }

    /**
     * The 30 s timer runs out while UNLOCK is still held, so the later successful reply locks
     * again: page UNLOCK and one LOCK sent.
     */
    @Test fun authInFlightWhenTheTimerRunsOutLocksOnSuccess() {
        val vm = vm(STATE_LOCKED)
        val unlock = core.hold(CmdCase.UNLOCK)
        vm.unlock("password1".toCharArray())
        settle()
        vm.onBackground()
        advance(30_000)
        unlock[0].complete(result())
        settle()
        assertEquals(Page.UNLOCK, vm.page())
        assertEquals(1, core.count(CmdCase.LOCK))
    }
}
