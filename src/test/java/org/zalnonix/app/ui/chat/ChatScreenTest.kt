/*
 * Drives the chat screen end to end. Each test onboards this device's user, has one or more Peer
 * clients act through the server API, opens the conversation from the main list, and then checks
 * both what the screen shows and what the peer receives. Screen actions go through the Compose
 * rule by test tag, with eight-second waits. Peer-side checks poll the peer's events while idling
 * the main looper. Every acquired resource (peers, the activity scenario, the fake microphone and
 * speaker hooks) pushes a close action onto closers, which tearDown runs newest first. directChat,
 * or onboardApp plus launchInto, must run before any helper that reads me or scenario.
 */
package org.zalnonix.app.ui.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.protobuf.ByteString
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import mytg.api.v1.Api
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.zalnonix.app.MainActivity
import org.zalnonix.app.MyTgApp
import org.zalnonix.app.R
import org.zalnonix.app.testing.Peer
import org.zalnonix.app.testing.onboardApp
import org.zalnonix.app.testing.run
import org.zalnonix.app.testing.uniqueName
import org.zalnonix.host.HostRunner

/**
 * Native graphics mode makes Bitmap compression and BitmapFactory decoding produce real pixels and
 * sizes, which the thumbnail-size and saved-bytes checks depend on.
 */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    /**
     * The rule sets no content of its own: launchInto starts MainActivity through
     * ActivityScenario, and the rule only finds nodes in the Compose hierarchies that activity
     * creates.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<MyTgApp>()
    /**
     * Set by launchInto; reading it before then throws, and so does activity().
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Set by directChat or by a test before onboardApp; Peer.say and sendFile address the direct
     * conversation by this name, so it must be set first.
     */
    private lateinit var me: String
    /**
     * Cleanup actions in the order their resources were acquired.
     */
    private val closers = mutableListOf<() -> Unit>()

    /**
     * Reversed so that later resources, such as the scenario launched after the peers, close
     * before the earlier ones.
     */
    @After fun tearDown() { closers.reversed().forEach { it() } }

    private fun cmd(b: Api.Command.Builder.() -> Unit): Api.Command = Api.Command.newBuilder().apply(b).build()
    /**
     * Returns r unchanged once its error is API_OK, using errorMessage as the failure text, so
     * that calls can chain straight to .message or .conversation.
     */
    private fun ok(r: Api.Result) = r.also { assertEquals(r.errorMessage, Api.ApiError.API_OK, r.error) }
    private fun peer(prefix: String) = Peer(uniqueName(prefix)).also { p -> closers += { p.close() } }
    /** A string as the app shows it (its language is Chinese until the user picks another). */
    private fun str(id: Int, vararg args: Any): String =
        app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale.CHINESE) }).getString(id, *args)

    /**
     * Both waits give up after 8000 ms. waitText matches substrings, so "note 1" would also be
     * satisfied by "note 10".
     */
    private fun waitTag(tag: String) = rule.waitUntil(8000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    private fun waitText(text: String) = rule.waitUntil(8000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for zero nodes with the tag.
     */
    private fun gone(tag: String) = rule.waitUntil(8000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty() }
    /**
     * onNodeWithTag requires exactly one match, so a tag shown twice fails the click even after
     * waitTag succeeds.
     */
    private fun click(tag: String) { waitTag(tag); rule.onNodeWithTag(tag).performClick(); rule.waitForIdle() }
    /**
     * performTextInput inserts at the cursor rather than replacing, so the field must already hold
     * what the test expects, such as empty after a send.
     */
    private fun type(tag: String, text: String) { waitTag(tag); rule.onNodeWithTag(tag).performTextInput(text) }

    /** Registers this device's user, starts the app and opens the conversation [convId] from the list. */
    private fun launchInto(convId: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        closers += { scenario.close() }
        // A direct chat's row is tagged with the peer's username (directChat passes p.username),
        // and a group's row with its convId.
        click("main.conv.$convId")
        // The chat is only usable once its input field exists.
        waitTag("chat.input")
    }

    /** A peer that has written [texts] to this device's user, and the chat with it opened. */
    private fun directChat(vararg texts: String = arrayOf("hi")): Peer {
        // The user exists before the peer starts the direct chat with it; the peer's messages are
        // sent before launch so they are already there when the conversation opens.
        me = uniqueName("me")
        onboardApp(me)
        val p = peer("peer")
        ok(p.call(cmd { setStartDirect(Api.StartDirect.newBuilder().setUsername(me)) }))
        texts.forEach { p.say(it) }
        launchInto(p.username)
        return p
    }

    private fun Peer.say(text: String): Api.Message =
        ok(call(cmd { setSendText(Api.SendText.newBuilder().setConvId(me).setText(text)) })).message

    /**
     * The peer's first event matching [pred]. Waits running the app's main looper: under the compose
     * test the app's coroutines resume off it and post their view-model work to it.
     */
    private fun Peer.event(pred: (Api.Event) -> Boolean): Api.Event {
        // Each poll idles the main looper first, so the app's posted view-model work, including
        // read receipts and sends, can run while the test thread waits.
        rule.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); events.any(pred) }
        return events.first(pred)
    }

    /**
     * The first received message of this kind that the peer did not write, for example the text
     * this device just sent.
     */
    private fun Peer.added(kind: Api.MessageKind): Api.Message =
        event { it.hasMessageAdded() && it.messageAdded.message.kind == kind && !it.messageAdded.message.mine }.messageAdded.message

    /**
     * The MIME type is image/png for MSG_IMAGE and text/plain for every other kind; the thumbnail
     * is empty unless one is given.
     */
    private fun Peer.sendFile(kind: Api.MessageKind, data: ByteArray, name: String, thumb: ByteArray = ByteArray(0)): Api.Message =
        ok(call(cmd {
            setSendAttachment(Api.SendAttachment.newBuilder().setConvId(me).setKind(kind).setData(ByteString.copyFrom(data))
                .setFileName(name).setMime(if (kind == Api.MessageKind.MSG_IMAGE) "image/png" else "text/plain").setThumbnail(ByteString.copyFrom(thumb)))
        })).message

    /**
     * onActivity runs the block before returning, so a is set by the time it is returned.
     */
    private fun activity(): Activity { lateinit var a: Activity; scenario.onActivity { a = it }; return a }

    /** Answers the system picker (or save dialog) the app just opened with [uri]; returns its request. */
    private fun answerPicker(uri: Uri): Intent {
        val a = activity()
        // The non-null assertion fails the test if the app started no activity for a result.
        // Reading it also consumes that entry, so each picker is answered once.
        val started = shadowOf(a).nextStartedActivityForResult!!
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
        // The launching intent is returned so that callers can read extras such as the proposed
        // file title.
        return started.intent
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A 48×32 JPEG whose EXIF turns it a quarter, so upright it is 32×48. */
    private fun turnedJpeg(): ByteArray = File.createTempFile("turned", ".jpg").run {
        // The bitmap is encoded as 48×32; ExifInterface then rewrites the orientation tag in the
        // same file before its bytes are read back.
        outputStream().use { Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(this).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        readBytes()
    }

    private fun saveTo(name: String): ByteArrayOutputStream =
        ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://test/$name"), it) }

    /** The microphone gives frames of [value], blocking for each frame's 20 ms as a real one does. */
    private fun micSays(value: Byte) {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Pacing each read at 20 ms makes a 300 ms press yield roughly fifteen frames
                // instead of an unbounded burst.
                Thread.sleep(20)
                audioData.fill(value, offsetInBytes, offsetInBytes + sizeInBytes)
                return sizeInBytes
            }
        })
        // The shadow source is shared state, so it is cleared at teardown.
        closers += { ShadowAudioRecord.clearSource() }
    }

    /** Everything the app plays from now on. */
    private fun speaker(): ByteArrayOutputStream {
        val played = ByteArrayOutputStream()
        // Writes can arrive off the test thread, so every reader in the tests locks played as
        // well.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(played) { played.write(data) } }
        ShadowAudioTrack.addAudioDataListener(listener)
        closers += { ShadowAudioTrack.removeAudioDataListener(listener) }
        return played
    }

    /**
     * Opening the chat shows both earlier messages, reports them read to the peer, and then shows
     * a third one sent while the chat is open.
     */
    @Test
    fun openChatReadsPeerMessagesMarksThemReadAndShowsANewOneLive() {
        val p = directChat("first from peer", "second from peer")
        waitText("first from peer")
        waitText("second from peer")
        // The peer sees one of its messages turn STATUS_READ only after this device has displayed
        // the chat.
        p.event { it.hasMessageUpdated() && it.messageUpdated.message.status == Api.MessageStatus.STATUS_READ }
        p.say("arrives live")
        waitText("arrives live")
    }

    @Test
    fun sendTextReachesThePeerAndARefusedSendPutsTheTextBack() {
        val p = directChat()
        type("chat.input", "hello peer")
        click("chat.send")
        assertEquals("hello peer", p.added(Api.MessageKind.MSG_TEXT).text)

        // Strict mode refuses a send to the unverified peer: the text comes back into the empty field.
        ok(app.core!!.run(cmd { setSetRequireVerified(Api.SetRequireVerified.newBuilder().setEnabled(true)) }))
        // The earlier send cleared the field, so after this the field holds exactly "refused
        // text".
        type("chat.input", "refused text")
        click("chat.send")
        waitTag("chat.error")
        // Requires one node that carries both the input tag and the text, which proves the refused
        // text was restored into the field rather than shown elsewhere.
        rule.waitUntil(8000) { rule.onAllNodes(hasTestTag("chat.input") and hasText("refused text")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The check counts exactly six ✓ nodes, so all six rows must be composed at once; the
     * tall-screen qualifier gives them room.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun sentTextsEndAsSent() {
        directChat()
        repeat(6) { type("chat.input", "note $it"); click("chat.send") }
        rule.waitUntil(8000) { rule.onAllNodesWithText("✓").fetchSemanticsNodes().size == 6 }
    }

    /**
     * The sticker arrives with its id "heart" and the emoji as its text.
     */
    @Test
    fun stickerFromThePanelReachesThePeer() {
        val p = directChat()
        click("chat.stickers")
        click("chat.sticker.heart")
        val m = p.added(Api.MessageKind.MSG_STICKER)
        assertEquals("heart", m.stickerId)
        assertEquals("❤️", m.text)
    }

    @Test
    fun pickedImageAndFileReachThePeer() {
        val p = directChat()
        val photo = Uri.parse("content://test/photo")
        // The content resolver serves the EXIF-turned JPEG at the URI the picker answer will
        // return.
        shadowOf(app.contentResolver).registerInputStream(photo, ByteArrayInputStream(turnedJpeg()))
        click("chat.attach")
        click("chat.attachPhoto")
        answerPicker(photo)
        val thumb = p.added(Api.MessageKind.MSG_IMAGE).attachment.thumbnail.toByteArray()
        // Only the bounds are decoded. A 32×48 result means the app applied the EXIF turn to the
        // thumbnail and kept this small image at its full size.
        val upright = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(thumb, 0, thumb.size, upright)
        assertEquals(32 to 48, upright.outWidth to upright.outHeight)

        val doc = Uri.parse("content://test/doc")
        shadowOf(app.contentResolver).registerInputStream(doc, ByteArrayInputStream("file body".toByteArray()))
        click("chat.attach")
        click("chat.attachFile")
        answerPicker(doc)
        val file = p.added(Api.MessageKind.MSG_FILE)
        // The peer must download the attachment before GetAttachment returns its body.
        ok(p.call(cmd { setDownloadAttachment(Api.DownloadAttachment.newBuilder().setMsgId(file.msgId)) }))
        assertEquals("file body", ok(p.call(cmd { setGetAttachment(Api.GetAttachment.newBuilder().setMsgId(file.msgId)) })).attachment.data.toStringUtf8())
    }

    /**
     * The peer's file is downloaded, then saved through the save dialog byte for byte. Its PNG is
     * opened in the viewer and saved, and must match the original exactly.
     */
    @Test
    fun peersFileIsDownloadedThenSavedAndItsImageIsViewedAndSaved() {
        val p = directChat()
        val body = "the peer's notes".toByteArray()
        val file = p.sendFile(Api.MessageKind.MSG_FILE, body, "notes.txt")
        waitText("notes.txt")
        click("chat.download.${file.msgId}")
        click("chat.saveAs.${file.msgId}")
        val saved = saveTo("notes")
        // The save dialog's request proposes the original file name as its title.
        assertEquals("notes.txt", answerPicker(Uri.parse("content://test/notes")).getStringExtra(Intent.EXTRA_TITLE))
        rule.waitUntil(8000) { saved.size() > 0 }
        assertArrayEquals(body, saved.toByteArray())

        val picture = png()
        // The full PNG serves as the thumbnail too, so the message row has a real image to show
        // and tap.
        val image = p.sendFile(Api.MessageKind.MSG_IMAGE, picture, "red.png", thumb = picture)
        click("chat.msg.${image.msgId}")
        waitTag("chat.viewer")
        click("chat.viewerSave")
        val out = saveTo("red")
        answerPicker(Uri.parse("content://test/red"))
        rule.waitUntil(8000) { out.size() > 0 }
        // The saved bytes equal the sent PNG, so the viewer saves the attachment's data and does
        // not re-encode the bitmap.
        assertArrayEquals(picture, out.toByteArray())
    }

    @Test
    fun heldMicRecordsAndSendsVoiceAndPeersVoicePlays() {
        val p = directChat()
        // Granting the permission up front lets recording start without a permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        micSays(7)
        waitTag("chat.mic")
        rule.onNodeWithTag("chat.mic").performTouchInput { down(center) }
        // The mic is held for 300 ms of real time while the fake source feeds 20 ms frames.
        Thread.sleep(300)
        rule.onNodeWithTag("chat.mic").performTouchInput { up() }
        val voice = p.added(Api.MessageKind.MSG_VOICE)
        val pcm = ok(p.call(cmd { setDecodeVoice(Api.DecodeVoice.newBuilder().setMsgId(voice.msgId)) })).voice.pcm.toByteArray()
        // At least 1920 bytes, all equal to 7, so the voice message carries only the fake
        // microphone's audio.
        assertTrue(pcm.size >= 1920 && pcm.all { it == 7.toByte() })

        // A repeating 0 to 99 pattern, so any reordering, gap or extra byte in playback breaks the
        // equality below.
        val sent = ByteArray(48_000) { (it % 100).toByte() }
        val theirs = ok(p.call(cmd { setSendVoice(Api.SendVoice.newBuilder().setConvId(me).setPcm(ByteString.copyFrom(sent))) })).message
        // The listener is attached before play is tapped, so no written chunk is missed.
        val played = speaker()
        click("chat.play.${theirs.msgId}")
        rule.waitUntil(8000) { synchronized(played) { played.size() >= sent.size } }
        assertArrayEquals(sent, synchronized(played) { played.toByteArray() })
        // The play label comes back once playback ends; str reads it in the app's default Chinese.
        waitText(str(R.string.play))
    }

    @Test
    fun searchInChatFindsAMessageAndAMissShowsNoResults() {
        directChat("apple pie recipe", "banana bread")
        click("chat.search")
        type("chat.searchField", "apple")
        // Exactly one node, because the field holds only "apple", so the single match is the
        // filtered message row.
        rule.waitUntil(8000) { rule.onAllNodesWithText("apple pie recipe").fetchSemanticsNodes().size == 1 }
        assertTrue(rule.onAllNodesWithText("banana bread").fetchSemanticsNodes().isEmpty())
        // Replacing the query rather than appending makes it "zucchini", which matches neither
        // message.
        rule.onNodeWithTag("chat.searchField").performTextReplacement("zucchini")
        waitText(str(R.string.no_results))
    }

    @Test
    fun groupInfoAddsTwoMembersRemovesOneAndLeaving() {
        me = uniqueName("me")
        onboardApp(me)
        val (a, b, c) = listOf(peer("ga"), peer("gb"), peer("gc"))
        // The group is made through the app's own core with a as its only other member, so b and c
        // must be added from the screen.
        val group = ok(app.core!!.run(cmd { setCreateGroup(Api.CreateGroup.newBuilder().setName("Trip").addMembers(a.username)) })).conversation
        launchInto(group.convId)
        click("chat.info")
        waitTag("chat.member.${a.username}")
        // Each name is confirmed with the IME action, queuing it, before one button adds both.
        for (u in listOf(b.username, c.username)) {
            type("chat.addField", u)
            rule.onNodeWithTag("chat.addField").performImeAction()
        }
        // The add button's label carries the queued count, 2.
        waitText(str(R.string.add_n_members, 2))
        click("chat.addMembers")
        waitTag("chat.member.${b.username}")
        waitTag("chat.member.${c.username}")
        click("chat.remove.${b.username}")
        gone("chat.member.${b.username}")

        click("chat.leave")
        click("chat.leaveConfirm")
        // After leaving, the chat shows a notice and no input field.
        waitTag("chat.noLonger")
        gone("chat.input")
    }

    /**
     * A group call that the app joins and hangs up is rejoined from the chat's call button, and
     * audio then flows both ways between the app and peer a.
     */
    @Test
    fun aGroupCallLeftIsJoinedAgainAndCarriesAudio() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        micSays(7)
        // The mic source and speaker listener are set before the call, so they capture audio from
        // its first frame.
        val played = speaker()
        me = uniqueName("me")
        onboardApp(me)
        val (a, b) = listOf(peer("ca"), peer("cb"))
        val group = ok(app.core!!.run(cmd { setCreateGroup(Api.CreateGroup.newBuilder().setName("Band").addMembers(a.username).addMembers(b.username)) })).conversation
        launchInto(group.convId)
        val callId = ok(a.call(cmd { setStartCall(Api.StartCall.newBuilder().setConvId(group.convId)) })).call.callId
        ok(b.call(cmd { setAcceptCall(Api.AcceptCall.newBuilder().setCallId(callId)) }))
        click("call.accept")
        click("call.hangup")
        waitText(str(R.string.reason_hangup))
        // Draining a's pending audio means the later check for 7s can only pass on audio sent
        // after the rejoin.
        a.bridge.audioPull(48_000) // what the app said before it left
        click("call.close")

        click("chat.call")
        waitTag("call.mute")
        // Polls 960-byte pulls until one contains the microphone's value.
        rule.waitUntil(8000) { a.bridge.audioPull(960).contains(7) }
        // Each poll pushes another 1920 bytes of 5 from a until the app's speaker has played a 5.
        rule.waitUntil(8000) { a.bridge.audioPush(ByteArray(1920) { 5 }); synchronized(played) { played.toByteArray().contains(5) } }
    }

    @Test
    fun callButtonStartsACallThePeerIsRungFor() {
        val p = directChat("call me")
        click("chat.call")
        waitTag("call.state")
        // The peer's incoming-call event names this device's user as the caller.
        assertEquals(me, p.event { it.hasIncomingCall() }.incomingCall.call.caller)
    }
}
