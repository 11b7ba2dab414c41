/*
 * Tests the view model's pure helpers directly, with no dispatcher, core or runner: message and
 * conversation list ordering, conversation filtering, call state transitions, member picking and
 * rows, whitespace simplifying, avatar crop maths and entropy collection. Each test feeds small
 * built values and checks the returned value, so the expected outputs below are the rules these
 * helpers keep.
 */
package org.zalnonix.app.ui

import mytg.api.v1.Api
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalnonix.app.ui.media.AvatarCrop
import org.zalnonix.app.ui.media.CropView
import org.zalnonix.app.ui.media.NormRect
import org.zalnonix.app.ui.screens.EntropyCollector
import org.zalnonix.app.ui.screens.filterConversations

class PureRulesTest {
    private fun msg(id: String, ts: Long, text: String = "") =
        Api.Message.newBuilder().setMsgId(id).setSentTs(ts).setText(text).build()

    private fun conv(id: String, ts: Long, title: String = id) =
        Api.Conversation.newBuilder().setConvId(id).setLastTs(ts).setTitle(title).build()

    private fun call(id: String, state: Api.CallState, group: Boolean = true) =
        Api.CallInfo.newBuilder().setCallId(id).setConvId("g").setState(state).setGroup(group).build()

    @Test fun messageListOrdersBySentTimeAndReplacesTheSameId() {
        // Sorted by sentTs with c(1) first; the two ts-2 ids come out a before b, and the later
        // duplicate "a" supplies the text.
        val list = MessageList.reset(listOf(msg("b", 2), msg("a", 2), msg("c", 1), msg("a", 2, "edited")))
        assertEquals(listOf("c", "a", "b"), list.map { it.msgId })
        assertEquals("edited", list[1].text)
        val added = MessageList.add(list, msg("d", 2))
        assertEquals(listOf("c", "a", "b", "d"), added.map { it.msgId })
        // Replacing c with ts 9 keeps its slot at index 0 and takes the new text; no re-sort
        // happens.
        val replaced = MessageList.add(added, msg("c", 9, "new"))
        assertEquals(listOf("c", "a", "b", "d"), replaced.map { it.msgId })
        assertEquals("new", replaced[0].text)
    }

    @Test fun convListShowsNewestFirstAndKeepsANewerCachedRow() {
        // Newest lastTs first: c(9), then the ts-5 rows come out a before b.
        val rows = ConvList.merge(emptyList(), listOf(conv("b", 5), conv("a", 5), conv("c", 9)))
        assertEquals(listOf("c", "a", "b"), rows.map { it.convId })
        // The cached c at ts 9 beats the incoming ts-3 row, so its title stays "c"; an equal ts
        // replaces, so a takes "same ts".
        val merged = ConvList.merge(rows, listOf(conv("c", 3, "old"), conv("a", 5, "same ts")))
        assertEquals(listOf("c", "a", "b"), merged.map { it.convId })
        assertEquals("c", merged[0].title)
        assertEquals("same ts", merged[1].title)
        // Upserting a at ts 10 moves it to the front.
        assertEquals(listOf("a", "c", "b"), ConvList.upsert(merged, conv("a", 10)).map { it.convId })
    }

    @Test fun filterConversationsMatchesTitleOrLastTextCaseAside() {
        val rows = listOf(
            ConvRow("1", "Bobby", "direct", "hi", 1),
            ConvRow("2", "Team", "group", "ask BOB", 2),
            ConvRow("3", "Ann", "direct", "hello", 3),
        )
        // A blank query returns the very same list instance.
        assertSame(rows, filterConversations(rows, "   "))
        // The query is trimmed and matched without case against title or last text: "Bobby" by
        // title, "ask BOB" by text; "Ann" matches neither.
        assertEquals(listOf("1", "2"), filterConversations(rows, "  Bob ").map { it.convId })
    }

    @Test fun callModelGatesTransitionsAndTracksGroupCalls() {
        // An empty call id or CALL_NONE yields null, meaning no change.
        assertNull(CallModel.apply(CallUi(), call("", Api.CallState.CALL_RINGING), ""))
        assertNull(CallModel.apply(CallUi(), call("x", Api.CallState.CALL_NONE), ""))
        // A new ringing call starts with an empty reason, ignoring the "busy" given.
        val ringing = CallModel.apply(CallUi(), call("x", Api.CallState.CALL_RINGING), "busy")!!
        assertEquals("", ringing.reason)
        val withError = ringing.copy(reason = "r", error = "e")
        // The same call moving to active keeps its reason and error; a different call id clears
        // both.
        val active = CallModel.apply(withError, call("x", Api.CallState.CALL_ACTIVE), "")!!
        assertEquals(listOf("r", "e"), listOf(active.reason, active.error))
        assertTrue(active.live)
        val ended = CallModel.apply(active, call("x", Api.CallState.CALL_ENDED), "failed")!!
        assertEquals("failed", ended.reason)
        val other = CallModel.apply(active, call("y", Api.CallState.CALL_RINGING), "")!!
        assertEquals(listOf("", ""), listOf(other.reason, other.error))

        // A ringing group call adds its conversation "g"; an end with reason "rejected" keeps it,
        // "ended" removes it, and a non-group call leaves the set unchanged.
        val set = CallModel.groupCallsAfter(setOf("h"), call("x", Api.CallState.CALL_RINGING), "")
        assertEquals(setOf("h", "g"), set)
        assertEquals(set, CallModel.groupCallsAfter(set, call("x", Api.CallState.CALL_ENDED), "rejected"))
        assertEquals(setOf("h"), CallModel.groupCallsAfter(set, call("x", Api.CallState.CALL_ENDED), "ended"))
        assertEquals(set, CallModel.groupCallsAfter(set, call("x", Api.CallState.CALL_ENDED, group = false), "ended"))
    }

    @Test fun memberPickDropsTypedPartsOfSelectedNames() {
        // Duplicate "alice" and the typed "al" are dropped, "Carol" and "CAROL" become one
        // "carol", empty parts vanish, and "bo" stays beside the selected "Bob".
        assertEquals(listOf("alice", "Bob", "bo", "carol"), MemberPick.collect(listOf("alice", "alice", "Bob"), " al , bo, Carol,CAROL, "))
        // "X" matches the existing "x" without case, "me" is left out by the predicate, so only
        // "bob" is added.
        assertEquals(listOf("x", "bob"), MemberPick.commitTyped(listOf("x"), "X, bob, me", excluded = { it == "me" }))
        // The text after the last comma comes back untrimmed.
        assertEquals("  bo", MemberPick.lastSegment("ann,  bo"))
    }

    @Test fun onlyTheCreatorMayRemoveOthers() {
        // When the two name arguments are both "me", only "ann" is removable; when they differ, no
        // row is.
        assertEquals(listOf(false, true), Members.rows(listOf("me", "ann"), "me", "me").map { it.removable })
        assertEquals(listOf(false, false), Members.rows(listOf("me", "ann"), "ann", "me").map { it.removable })
        // Two empty names do not count as a creator match.
        assertFalse(Members.isCreator("", ""))
    }

    @Test fun simplifiedTrimsAndCollapsesWhitespace() {
        // Leading and trailing whitespace goes and inner runs of spaces, tabs and newlines become
        // one space; all-whitespace input gives an empty array.
        assertEquals("a b c", String(AppViewModel.simplified("  a \t b\n\nc  ".toCharArray())))
        assertEquals("", String(AppViewModel.simplified(" \t ".toCharArray())))
    }

    @Test fun avatarCropClampsCropsAndUndoesExif() {
        // For 4000x3000 zoom 9 is capped at 5; dx may reach (5*4/3-1)/2 on the long side, and dy
        // is limited to (5-1)/2 = 2, so -5 becomes -2.
        val v = AvatarCrop.clamp(CropView(9f, 5f, -5f), 4000, 3000)
        assertEquals(5f, v.zoom, 0f)
        assertEquals((5f * 4 / 3 - 1f) / 2f, v.dx, 1e-4f)
        assertEquals(-2f, v.dy, 1e-4f)
        // Zoom 0.2 is raised to 1, where the short side has no room, so dy 0.3 becomes 0.
        assertEquals(CropView(1f, 0f, 0f), AvatarCrop.clamp(CropView(0.2f, 0f, 0.3f), 4000, 3000))
        fun rect(r: NormRect) = floatArrayOf(r.left, r.top, r.right, r.bottom)
        // The default view is a centred square: 3000/4000 = 0.75 of the width, from 0.125 to
        // 0.875.
        assertArrayEquals(floatArrayOf(0.125f, 0f, 0.875f, 1f), rect(AvatarCrop.cropRect(CropView(), 4000, 3000)), 1e-4f)
        val o = NormRect(0.1f, 0.2f, 0.3f, 0.4f)
        // With 6, (0.1,0.2,0.3,0.4) becomes (top, 1-right, bottom, 1-left) = (0.2,0.7,0.4,0.9);
        // with 3 both axes flip, giving (0.7,0.6,0.9,0.8); 0 returns the rect as it is.
        assertArrayEquals(floatArrayOf(0.2f, 0.7f, 0.4f, 0.9f), rect(AvatarCrop.toRaw(o, 6)), 1e-6f)
        assertArrayEquals(floatArrayOf(0.7f, 0.6f, 0.9f, 0.8f), rect(AvatarCrop.toRaw(o, 3)), 1e-6f)
        assertEquals(o, AvatarCrop.toRaw(o, 0))
    }

    @Test fun entropyCollectorCapsInputAndWipesOnTake() {
        val e = EntropyCollector()
        // The 100-char text is cut to 64 bytes and the 8 nanos bytes follow high byte first, 72 in
        // all; take empties the collector.
        e.add("x".repeat(100), nanos = 0x0102030405060708)
        val first = e.take()
        assertEquals(72, first.size)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8), first.copyOfRange(64, 72))
        assertEquals(0, e.take().size)
        // Adds stop at 40 entries; each "ab" entry is 2 + 8 = 10 bytes, so 400.
        repeat(41) { e.add("ab", nanos = 0) }
        assertTrue(e.full)
        assertEquals(40, e.count)
        assertEquals(400, e.take().size)
        assertEquals(0, e.count)
    }
}
