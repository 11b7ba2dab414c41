/*
 * Test doubles and a base class for the view model tests. FakeCore records every command, answers
 * from a per-case map or else with the default Result, and feeds events from an unbounded channel;
 * hold makes a case wait on deferreds the test completes. VmTestBase installs a
 * StandardTestDispatcher as Main, so nothing runs until settle or advance, and vm() scripts the
 * startup commands before building the view model with the `now` clock, FakeAudio and TestStrings.
 */
package org.zalnonix.app.ui

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import mytg.api.v1.Api
import mytg.api.v1.Api.Command.CmdCase
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.zalnonix.app.call.CallAudioControl
import org.zalnonix.app.core.CoreApi
import org.zalnonix.host.HostRunner

/** Test double of the core: answers per command case (OK by default), records what was sent. */
class FakeCore : CoreApi {
    val sent = mutableListOf<Api.Command>()
    private val answers = mutableMapOf<CmdCase, suspend (Api.Command) -> Api.Result>()
    val eventQueue = Channel<Api.Event>(Channel.UNLIMITED)
    override val events = eventQueue.receiveAsFlow()

    override suspend fun call(cmd: Api.Command): Api.Result {
        sent += cmd
        return answers[cmd.cmdCase]?.invoke(cmd) ?: Api.Result.getDefaultInstance()
    }
    /**
     * Posted commands are recorded but get no answer.
     */
    override fun post(cmd: Api.Command) { sent += cmd }

    fun on(case: CmdCase, answer: suspend (Api.Command) -> Api.Result) { answers[case] = answer }
    fun answer(case: CmdCase, build: Api.Result.Builder.() -> Unit) = on(case) { Api.Result.newBuilder().apply(build).build() }
    /** Every later command of [case] waits for its own deferred, in sending order. */
    fun hold(case: CmdCase): List<CompletableDeferred<Api.Result>> {
        val held = mutableListOf<CompletableDeferred<Api.Result>>()
        // Each command adds a fresh deferred and suspends on it, so held[0] belongs to the first
        // command sent after hold.
        on(case) { CompletableDeferred<Api.Result>().also { held += it }.await() }
        return held
    }
    fun count(case: CmdCase) = sent.count { it.cmdCase == case }
}

class FakeAudio : CallAudioControl {
    override var running = false
    override var onFailure: ((String) -> Unit)? = null
    override fun start(): String? { running = true; return null }
    override fun enableMic(): String? = null
    override fun stop() { running = false }
}

object TestStrings : Strings {
    /**
     * Renders id and args without resources, e.g. id 5 with arg 3 gives "#5:3".
     */
    override fun get(id: Int, vararg args: Any) = "#$id" + args.joinToString("") { ":$it" }
}

fun result(error: Api.ApiError = Api.ApiError.API_OK, build: Api.Result.Builder.() -> Unit = {}): Api.Result =
    Api.Result.newBuilder().setError(error).apply(build).build()

fun event(build: Api.Event.Builder.() -> Unit): Api.Event = Api.Event.newBuilder().apply(build).build()

/** Runs the view model on a virtual-time Main dispatcher; [settle] runs what is due without moving time.
 *  Under the host runner: Dispatchers.Main must not be touched outside Robolectric's sandbox. */
@RunWith(HostRunner::class)
abstract class VmTestBase {
    val dispatcher = StandardTestDispatcher()
    val core = FakeCore()
    val audio = FakeAudio()
    var now = 0L

    @Before fun setMain() = Dispatchers.setMain(dispatcher)
    @After fun resetMain() = Dispatchers.resetMain()

    // runCurrent runs only tasks due now; advance moves virtual time first, then runs what became
    // due.
    fun settle() = dispatcher.scheduler.runCurrent()
    fun advance(ms: Long) { dispatcher.scheduler.advanceTimeBy(ms); settle() }

    /** A view model started against a core in [appState] with a configured server. */
    fun vm(appState: Api.AppState, remaining: Int = 5): AppViewModel {
        core.answer(CmdCase.STATUS) {
            status = Api.Status.newBuilder().setState(appState).setUsername("me")
                .setServerConfigured(true).setRemainingAttempts(remaining).build()
        }
        core.answer(CmdCase.GET_SERVER) { server = Api.ServerInfo.newBuilder().setConfigured(true).build() }
        core.answer(CmdCase.LIST_CONVERSATIONS) { conversations = Api.ConversationList.getDefaultInstance() }
        core.answer(CmdCase.LIST_MESSAGES) { messages = Api.MessagePage.getDefaultInstance() }
        // Settling here runs the startup commands against the scripted answers before the test
        // starts.
        return AppViewModel(core, { now }, audio, strings = TestStrings).also { settle() }
    }

    fun AppViewModel.page() = state.value.page
    // trySend on the unlimited channel does not suspend; settle then lets the view model handle
    // the event.
    fun emit(ev: Api.Event) { core.eventQueue.trySend(ev); settle() }
}
