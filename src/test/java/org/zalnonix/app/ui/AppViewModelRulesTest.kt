/*
 * Tests how the view model routes error events, drops replies that arrive too late, gates call
 * state, rolls back settings and adds group members. Events reach the view model through emit,
 * which queues them on FakeCore's channel and settles; replies are made late by holding a command
 * case and completing its deferreds in a chosen order. Each check reads the view model's single
 * state value after the dispatcher has run what was due.
 */
package org.zalnonix.app.ui

import mytg.api.v1.Api
import mytg.api.v1.Api.ApiError
import mytg.api.v1.Api.AppState.STATE_LOCKED
import mytg.api.v1.Api.AppState.STATE_NEEDS_ONBOARDING
import mytg.api.v1.Api.AppState.STATE_OPEN
import mytg.api.v1.Api.Command.CmdCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalnonix.app.R

class AppViewModelRulesTest : VmTestBase() {
    /**
     * An Event carrying an ErrorEvent with the given code and message, fed in through emit.
     */
    private fun error(code: ApiError, msg: String) =
        event { error = Api.ErrorEvent.newBuilder().setCode(code).setMessage(msg).build() }

    private fun conv(id: String, kind: Api.ConvKind = Api.ConvKind.CONV_DIRECT) =
        Api.Conversation.newBuilder().setConvId(id).setTitle(id).setKind(kind).build()

    /**
     * The call's conversation id is derived as "c-" plus its id, e.g. "c-c1".
     */
    private fun call(id: String, state: Api.CallState, group: Boolean = false) =
        Api.CallInfo.newBuilder().setCallId(id).setConvId("c-$id").setState(state).setGroup(group).build()

    /**
     * The field that gets the message follows what is shown: the new-chat sub-page, an open
     * conversation, Main, or the proxy dialog; API_FORBIDDEN goes to accountError and leaves
     * mainLocalError as it was.
     */
    @Test fun errorEventsGoToTheFieldOfThePageShown() {
        val vm = vm(STATE_OPEN)
        vm.showNewChat()
        emit(error(ApiError.API_NETWORK, "n"))
        assertEquals("n", vm.state.value.newchatError)
        vm.closeSubPage()
        vm.openConversation("alice")
        emit(error(ApiError.API_NETWORK, "c"))
        assertEquals("c", vm.state.value.chatError)
        vm.closeConversation()
        emit(error(ApiError.API_NETWORK, "m"))
        assertEquals("m", vm.state.value.mainLocalError)
        // Forbidden: the sticky account error only.
        emit(error(ApiError.API_FORBIDDEN, "f"))
        assertEquals("f", vm.state.value.accountError)
        assertEquals("m", vm.state.value.mainLocalError)
        vm.setProxyDialogOpen(true)
        emit(error(ApiError.API_NETWORK, "p"))
        assertEquals("p", vm.state.value.proxyError)
        assertEquals("m", vm.state.value.mainLocalError)
        // Identity changed shows the app's own text, an empty message the code.
        vm.setProxyDialogOpen(false)
        // Identity changed shows the app's own text in place of "x"; the empty message becomes
        // api_error_code with the code's number, which TestStrings renders as "#id:number".
        emit(error(ApiError.API_SERVER_IDENTITY_CHANGED, "x"))
        assertEquals(TestStrings[R.string.err_server_identity_changed], vm.state.value.accountError)
        emit(error(ApiError.API_RATE_LIMITED, ""))
        assertEquals(TestStrings[R.string.api_error_code, ApiError.API_RATE_LIMITED.number], vm.state.value.mainLocalError)
    }

    @Test fun anErrorOnTheUnlockPageIsShownAgainOnMain() {
        val vm = vm(STATE_LOCKED)
        // The error lands in unlockError on the UNLOCK page and, after UNLOCK gets its default
        // answer, is shown again on Main.
        emit(error(ApiError.API_NETWORK, "offline"))
        assertEquals("offline", vm.state.value.unlockError)
        vm.unlock("password1".toCharArray())
        settle()
        assertEquals(Page.MAIN, vm.page())
        assertEquals("offline", vm.state.value.mainLocalError)
    }

    /**
     * The check for "bob" is answered OK only after the name became "bobby", so that reply is
     * ignored and usernameAvailable stays false; the later check is for "bobby" and its
     * API_USERNAME_TAKEN shows.
     */
    @Test fun staleUsernameCheckIsDropped() {
        val vm = vm(STATE_NEEDS_ONBOARDING)
        vm.goRegister()
        val checks = core.hold(CmdCase.CHECK_USERNAME)
        vm.updateRegisterUsername("bob")
        advance(350)
        vm.updateRegisterUsername("bobby")
        checks[0].complete(result())
        settle()
        assertFalse(vm.state.value.usernameAvailable)
        advance(350)
        assertEquals("bobby", core.sent.last { it.cmdCase == CmdCase.CHECK_USERNAME }.checkUsername.username)
        checks[1].complete(result(ApiError.API_USERNAME_TAKEN))
        settle()
        assertEquals(TestStrings[R.string.api_username_taken], vm.state.value.usernameError)
    }

    @Test fun staleSearchAndSubPageRepliesAreDropped() {
        val vm = vm(STATE_OPEN)
        vm.showNewChat()
        val searches = core.hold(CmdCase.SEARCH_USERS)
        // Each query waits 250 ms before being sent; the two replies are completed newest first,
        // and only the reply for "ali" is kept while "alan" is dropped.
        vm.searchUsers("al")
        advance(250)
        vm.searchUsers("ali")
        advance(250)
        searches[1].complete(result { users = Api.UserList.newBuilder().addUsernames("alice").build() })
        searches[0].complete(result { users = Api.UserList.newBuilder().addUsernames("alan").build() })
        settle()
        assertEquals(listOf("alice"), vm.state.value.newchatSuggestions)

        val direct = core.hold(CmdCase.START_DIRECT)
        vm.startDirect("alice")
        settle()
        // The sub-page is closed and opened again while START_DIRECT is held, so its reply opens
        // no conversation and NEWCHAT stays.
        vm.closeSubPage()
        vm.showNewChat()
        direct[0].complete(result { conversation = conv("alice") })
        settle()
        assertEquals("", vm.state.value.currentConvId)
        assertEquals(SubPage.NEWCHAT, vm.state.value.subPage)
    }

    @Test fun callStateIsGated() {
        val vm = vm(STATE_OPEN)
        // A second ringing call while c1 rings is ignored.
        emit(event { incomingCall = Api.IncomingCall.newBuilder().setCall(call("c1", Api.CallState.CALL_RINGING)).build() })
        emit(event { incomingCall = Api.IncomingCall.newBuilder().setCall(call("c2", Api.CallState.CALL_RINGING)).build() })
        assertEquals("c1", vm.state.value.call.callId)
        // A late accept reply after the call ended does not bring it back.
        val accept = core.hold(CmdCase.ACCEPT_CALL)
        vm.acceptCall()
        settle()
        emit(event { callState = Api.CallStateChanged.newBuilder().setCall(call("c1", Api.CallState.CALL_ACTIVE)).build() })
        assertTrue(vm.state.value.call.live && audio.running)
        // While c1 is live, an incoming c3 is ignored and startCall sends no START_CALL.
        emit(event { incomingCall = Api.IncomingCall.newBuilder().setCall(call("c3", Api.CallState.CALL_RINGING)).build() })
        vm.openConversation("alice")
        vm.startCall()
        settle()
        assertEquals("c1", vm.state.value.call.callId)
        assertEquals(0, core.count(CmdCase.START_CALL))
        emit(event { callState = Api.CallStateChanged.newBuilder().setCall(call("c1", Api.CallState.CALL_ENDED)).setReason("ended").build() })
        // The accept reply saying ACTIVE comes after the ENDED event, so the call stays ended with
        // its reason and audio stays stopped.
        accept[0].complete(result { call = call("c1", Api.CallState.CALL_ACTIVE) })
        settle()
        assertTrue(vm.state.value.call.ended)
        assertEquals("ended", vm.state.value.call.reason)
        assertFalse(audio.running)
        vm.dismissCall()
        assertEquals(CallUi(), vm.state.value.call)
        // With the call dismissed there is nothing to hang up, so no HANGUP is sent.
        vm.hangup()
        settle()
        assertEquals(0, core.count(CmdCase.HANGUP))
    }

    @Test fun settingsChangeRollsBackOnError() {
        val vm = vm(STATE_OPEN)
        // Before settings are loaded the toggle sends nothing.
        vm.setReadReceipts(false)
        assertEquals(0, core.count(CmdCase.SET_SETTINGS))
        core.answer(CmdCase.GET_SETTINGS) { settings = Api.Settings.newBuilder().setReadReceipts(true).build() }
        vm.showSettings()
        settle()
        val set = core.hold(CmdCase.SET_SETTINGS)
        vm.setReadReceipts(false)
        // The change shows at once, before SET_SETTINGS is answered; the network error then puts
        // true back and sets settingsError.
        assertFalse(vm.state.value.settings!!.readReceipts)
        settle()
        set[0].complete(result(ApiError.API_NETWORK))
        settle()
        assertTrue(vm.state.value.settings!!.readReceipts)
        assertEquals(TestStrings[R.string.api_network], vm.state.value.settingsError)
    }

    @Test fun addMembersSkipsKnownNamesAndStopsAtTheFirstFailure() {
        val vm = vm(STATE_OPEN)
        core.answer(CmdCase.GET_GROUP) {
            group = Api.GroupInfo.newBuilder().setGroupId("g").addMembers("me").addMembers("ann").setCreator("me").setActive(true).build()
        }
        emit(event { conversationUpdated = Api.ConversationUpdated.newBuilder().setConversation(conv("g", Api.ConvKind.CONV_GROUP)).build() })
        vm.openConversation("g")
        settle()
        val groupReads = core.count(CmdCase.GET_GROUP)
        core.on(CmdCase.ADD_MEMBER) { if (it.addMember.username == "bo") result(ApiError.API_NOT_FOUND) else result() }
        // "ann" is already a member and skipped, " bo " is trimmed and merges with "bo"; bo fails
        // with API_NOT_FOUND, so "cy" is never sent, the group is not read again and busy is
        // cleared.
        vm.addMembers(listOf("ann", " bo ", "bo", "cy"))
        settle()
        assertEquals(listOf("bo"), core.sent.filter { it.cmdCase == CmdCase.ADD_MEMBER }.map { it.addMember.username })
        assertEquals(TestStrings[R.string.api_not_found], vm.state.value.chatError)
        assertEquals(groupReads, core.count(CmdCase.GET_GROUP))
        assertFalse(vm.state.value.busy)
        vm.addMembers(listOf("cy"))
        settle()
        assertEquals("", vm.state.value.chatError)
        // A fully successful add clears chatError and reads the group once more.
        assertEquals(groupReads + 1, core.count(CmdCase.GET_GROUP))
    }
}
