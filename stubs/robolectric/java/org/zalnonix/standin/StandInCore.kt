// Stands for the native core (the Go library behind org.zalnonix.mobile): it decodes each
// Api.Command, does the work against the device's state and the in-process StandInServer, answers
// with an Api.Result and raises Api.Events through the EventHandler it was given. Device state
// (app state, unlock password and attempts, server choice, proxy, downloads) lives in memory under
// the OpenConfig data_dir, so a fresh data dir is a fresh device; the database key it keeps goes
// through the SecretStore it is handed.
package org.zalnonix.standin

import com.google.protobuf.ByteString
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import mytg.api.v1.Api
import mytg.api.v1.Api.ApiError.API_CALL_UNAUTHORIZED
import mytg.api.v1.Api.ApiError.API_DESTROYED
import mytg.api.v1.Api.ApiError.API_FORBIDDEN
import mytg.api.v1.Api.ApiError.API_IDENTITY_MISMATCH
import mytg.api.v1.Api.ApiError.API_INVALID_ARGUMENT
import mytg.api.v1.Api.ApiError.API_NOT_FOUND
import mytg.api.v1.Api.ApiError.API_SERVER_IDENTITY_CHANGED
import mytg.api.v1.Api.ApiError.API_USERNAME_TAKEN
import mytg.api.v1.Api.ApiError.API_WRONG_PASSPHRASE
import mytg.api.v1.Api.ApiError.API_WRONG_PASSWORD
import mytg.api.v1.Api.AppState.STATE_LOCKED
import mytg.api.v1.Api.AppState.STATE_NEEDS_ONBOARDING
import mytg.api.v1.Api.AppState.STATE_OPEN
import mytg.api.v1.Api.AppState.STATE_WIPED
import mytg.api.v1.Api.Command.CmdCase
import org.zalnonix.mobile.EventHandler
import org.zalnonix.mobile.SecretStore
import org.zalnonix.standin.StandInServer as S

/** One device's local state. */
internal class DeviceState {
    var state = STATE_NEEDS_ONBOARDING
    var username = ""
    var deviceId = ""
    var pwSalt = ByteArray(0)
    var pwHash = ByteArray(0)
    var attempts = MAX_ATTEMPTS
    var server: S.Identity? = null
    var proxy: Api.ProxyInfo = Api.ProxyInfo.getDefaultInstance()
    var proxyPassword = ""
    var dbKey: ByteArray? = null
    val downloaded = HashSet<String>()

    fun setPassword(p: String) { pwSalt = randomBytes(16); pwHash = kdf(p, pwSalt); attempts = MAX_ATTEMPTS }
    fun leaveAccount() { state = STATE_NEEDS_ONBOARDING; username = ""; deviceId = ""; downloaded.clear() }

    companion object { const val MAX_ATTEMPTS = 5 }
}

class StandInCore private constructor(
    val ref: Int,
    internal val dev: DeviceState,
    private val store: SecretStore?,
    private val handler: EventHandler?,
) {
    private var insecureStore = false
    private var closed = false
    private var inbound = ByteArray(0)

    private val account: Account? get() = S.accounts[dev.username]?.takeIf { dev.deviceId in it.devices }
    internal fun signedIn() = !closed && (dev.state == STATE_OPEN || dev.state == STATE_LOCKED) && account != null

    internal fun emit(ev: Api.Event.Builder) { handler?.onEvent(ev.build().toByteArray()) }
    private fun emitTo(users: Collection<String>, except: StandInCore? = null, ev: (StandInCore) -> Api.Event.Builder?) {
        for (c in S.coresOf(users)) if (c !== except) ev(c)?.let(c::emit)
    }
    private fun event() = Api.Event.newBuilder()
    private fun connection(on: Boolean) = emit(event().setConnection(Api.Connection.newBuilder().setConnected(on)))

    fun call(req: ByteArray): ByteArray = synchronized(S) {
        val cmd = Api.Command.parseFrom(req)
        val r = try {
            handle(cmd).setError(Api.ApiError.API_OK)
        } catch (f: Fail) {
            Api.Result.newBuilder().setError(f.code).setErrorMessage(f.message ?: "")
        } catch (w: WrongPassword) {
            Api.Result.newBuilder().setError(API_WRONG_PASSWORD).setErrorMessage("wrong password")
                .setUnlock(Api.UnlockInfo.newBuilder().setRemainingAttempts(w.left))
        }
        account?.lastSeen = System.currentTimeMillis()
        r.build().toByteArray()
    }

    fun close() {
        synchronized(S) {
            for (c in S.calls.values.filter { this in it.joined.values }) leaveCall(c)
            closed = true
            inbound = ByteArray(0)
            S.cores.remove(this)
        }
    }

    /** The caller's voice goes to every other side of its active call, about one second at most. */
    fun audioPush(pcm: ByteArray) {
        synchronized(S) {
            val call = S.calls.values.firstOrNull { it.active && it.joined[dev.username] === this } ?: return
            if (dev.username in call.muted) return
            for (c in call.joined.values) if (c !== this) c.inbound = (c.inbound + pcm).takeLast(96_000)
        }
    }

    fun audioPull(maxFrames: Long): ByteArray = synchronized(S) {
        val n = minOf(inbound.size.toLong(), maxFrames * 2).toInt() and 1.inv()
        return inbound.copyOf(n).also { inbound = inbound.copyOfRange(n, inbound.size) }
    }

    private fun ByteArray.takeLast(n: Int) = if (size <= n) this else copyOfRange(size - n, size)

    private class WrongPassword(val left: Int) : Exception()

    private fun signedInAccount(): Account {
        if (dev.state != STATE_OPEN) throw Fail(API_FORBIDDEN, "locked")
        return account ?: throw Fail(API_FORBIDDEN, "this device is no longer on the account")
    }

    private fun result() = Api.Result.newBuilder()

    private fun handle(cmd: Api.Command): Api.Result.Builder = when (cmd.cmdCase) {
        CmdCase.STATUS -> result().setStatus(Api.Status.newBuilder().setState(dev.state).setUsername(dev.username)
            .setServerConfigured(dev.server != null).setInsecureSecretStore(insecureStore)
            .setRemainingAttempts(dev.attempts))
        CmdCase.GENERATE_PASSPHRASE -> {
            val seed = sha256(cmd.generatePassphrase.userEntropy.toByteArray(), randomBytes(32))
            val words = (0 until 10).joinToString(" ") { w ->
                (0 until 3).joinToString("") { s -> (seed[w * 3 + s].toInt() and 0xFF).let { "${CONS[it / 5 % CONS.length]}${VOWELS[it % 5]}" } }
            }
            result().setPassphrase(Api.Passphrase.newBuilder().setPassphrase(words))
        }
        CmdCase.CHECK_USERNAME -> result().also { checkNewUsername(cmd.checkUsername.username) }
        CmdCase.REGISTER -> cmd.register.run { onboard(username, passphrase, unlockPassword, register = true) }
        CmdCase.LOGIN -> cmd.login.run { onboard(username, passphrase, unlockPassword, register = false) }
        CmdCase.UNLOCK -> {
            when (dev.state) {
                STATE_WIPED -> throw Fail(API_DESTROYED, "wiped")
                STATE_NEEDS_ONBOARDING -> throw Fail(API_FORBIDDEN, "no account on this device")
                STATE_LOCKED -> { checkPassword(cmd.unlock.password); dev.state = STATE_OPEN }
                else -> {}
            }
            result()
        }
        CmdCase.LOCK -> result().also {
            if (dev.state == STATE_OPEN) {
                dev.state = STATE_LOCKED
                emit(event().setLockState(Api.LockState.newBuilder().setState(STATE_LOCKED)))
            }
        }
        CmdCase.RESET_ACCOUNT -> result().also { account?.devices?.remove(dev.deviceId); dev.leaveAccount() }
        CmdCase.CHANGE_UNLOCK_PASSWORD -> {
            signedInAccount()
            checkPassword(cmd.changeUnlockPassword.oldPassword)
            if (cmd.changeUnlockPassword.newPassword.length < 8) throw Fail(API_INVALID_ARGUMENT, "password too short")
            dev.setPassword(cmd.changeUnlockPassword.newPassword)
            result()
        }
        CmdCase.GET_SERVER -> result().setServer(Api.ServerInfo.newBuilder().setConfigured(dev.server != null)
            .setUrl(dev.server?.url ?: "").setServerId(dev.server?.serverId ?: "").setCertSha256(dev.server?.certSha256 ?: "")
            .setAddress(dev.server?.address ?: "").setProxy(dev.proxy))
        CmdCase.PROBE_SERVER -> S.identity(cmd.probeServer.address).let {
            result().setServerProbe(Api.ServerProbe.newBuilder().setUrl(it.url).setServerId(it.serverId)
                .setCertSha256(it.certSha256).setCaTrusted(it.caTrusted).setAddress(it.address))
        }
        CmdCase.CONFIRM_SERVER -> cmd.confirmServer.let { c ->
            val id = S.identity(c.url)
            if (id.serverId != c.serverId || !id.certSha256.equals(c.certSha256, true)) {
                throw Fail(API_SERVER_IDENTITY_CHANGED, "the server at ${id.address} has another identity")
            }
            dev.server = id
            result()
        }
        CmdCase.SET_PROXY -> cmd.setProxy.let { p ->
            if (p.enabled && (p.host.isBlank() || p.port !in 1..65535)) throw Fail(API_INVALID_ARGUMENT, "proxy needs a host and a port")
            if (p.hasPassword()) dev.proxyPassword = p.password
            dev.proxy = Api.ProxyInfo.newBuilder().setEnabled(p.enabled).setHost(p.host).setPort(p.port)
                .setUsername(p.username).setPasswordSet(dev.proxyPassword.isNotEmpty()).build()
            if (signedIn()) { connection(false); connection(true) }
            result()
        }
        CmdCase.TEST_CONNECTIVITY -> {
            val started = System.nanoTime()
            val id = S.identity(cmd.testConnectivity.address.ifBlank { dev.server?.address ?: throw Fail(API_INVALID_ARGUMENT, "no server chosen") })
            val ms = ((System.nanoTime() - started) / 1_000_000).toInt()
            val host = id.address.substringBeforeLast(':')
            fun ok(endpoint: String) = Api.PortCheck.newBuilder().setStatus(Api.CheckStatus.CHECK_OK).setEndpoint(endpoint).setLatencyMs(ms)
            result().setConnectivity(Api.Connectivity.newBuilder().setAddress(id.address).setViaProxy(dev.proxy.enabled)
                .setWebsocket(ok(id.address))
                .setMediaUdp(if (dev.proxy.enabled) Api.PortCheck.newBuilder().setStatus(Api.CheckStatus.CHECK_SKIPPED)
                    .setDetail("UDP does not pass the proxy") else ok("$host:3478"))
                .setMediaTcp(ok("$host:3478")))
        }
        else -> chat(cmd, signedInAccount())
    }

    private fun checkNewUsername(u: String) {
        if (!Regex("[A-Za-z0-9_]{3,32}").matches(u)) throw Fail(API_INVALID_ARGUMENT, "3 to 32 letters, digits or _")
        if (S.accounts.keys.any { it.equals(u, ignoreCase = true) }) throw Fail(API_USERNAME_TAKEN, "taken")
    }

    private fun checkPassword(p: String) {
        if (kdf(p, dev.pwSalt).contentEquals(dev.pwHash)) { dev.attempts = DeviceState.MAX_ATTEMPTS; return }
        if (--dev.attempts > 0) throw WrongPassword(dev.attempts)
        // The last attempt is gone: the local data and its key go with it.
        account?.devices?.remove(dev.deviceId)
        dev.leaveAccount()
        dev.state = STATE_WIPED
        dev.dbKey = null
        try { store?.delete(DB_KEY) } catch (_: Exception) {}
        emit(event().setWiped(Api.Wiped.getDefaultInstance()))
        throw Fail(API_DESTROYED, "wiped after too many wrong passwords")
    }

    private fun onboard(username: String, passphrase: String, password: String, register: Boolean): Api.Result.Builder {
        if (dev.state != STATE_NEEDS_ONBOARDING && dev.state != STATE_WIPED) throw Fail(API_FORBIDDEN, "this device already has an account")
        if (dev.server == null) throw Fail(API_INVALID_ARGUMENT, "choose a server first")
        if (passphrase.isBlank()) throw Fail(API_INVALID_ARGUMENT, "passphrase required")
        if (password.length < 8) throw Fail(API_INVALID_ARGUMENT, "password too short")
        val acct = if (register) {
            checkNewUsername(username)
            Account(username, passphrase).also { S.accounts[username] = it }
        } else {
            val a = S.accounts[username] ?: throw Fail(API_NOT_FOUND, "no such user")
            if (!a.passphraseMatches(passphrase)) throw Fail(API_WRONG_PASSPHRASE, "wrong passphrase")
            a
        }
        val others = acct.devices.isNotEmpty()
        val rec = DeviceRec("dev-" + hex(randomBytes(4)), randomBytes(32), if (others) S.now() else 0L)
        acct.devices[rec.id] = rec
        dev.username = username; dev.deviceId = rec.id; dev.state = STATE_OPEN; dev.setPassword(password)
        connection(true)
        emit(event().setHistorySync(Api.HistorySync.newBuilder().setComplete(!others).setWaiting(others)))
        val added = Api.DeviceAdded.newBuilder().setUsername(username).setDeviceId(rec.id).setFingerprint(fingerprint(rec.key))
        emitTo(listOf(username), this) { event().setDeviceAdded(added.clone().setOwn(true)) }
        emitTo(S.contacts(username)) { event().setDeviceAdded(added) }
        return result()
    }

    // ---- the signed-in part ----

    private fun Msg.proto(c: StandInCore = this@StandInCore): Api.Message.Builder {
        val viewer = c.dev.username
        return Api.Message.newBuilder().setMsgId(id).setConvId(conv.idFor(viewer)).setKind(kind).setSender(sender)
            .setText(text).setSentTs(ts).setMine(sender == viewer).setStickerId(stickerId)
            .setStatus(if (sender == viewer) status else Api.MessageStatus.STATUS_NONE)
            .apply {
                if (kind == Api.MessageKind.MSG_VOICE) setDurationMs(data!!.size / 96)
                this@proto.attachment?.let { setAttachment(it.toBuilder().setDownloaded(deviceId == c.dev.deviceId || id in c.dev.downloaded)) }
            }
    }

    private fun visible(m: Msg, c: StandInCore) =
        c.dev.username !in m.hiddenFrom && m.ts >= (c.account?.devices?.get(c.dev.deviceId)?.historyFrom ?: 0L)

    private fun Conv.proto(c: StandInCore = this@StandInCore): Api.Conversation.Builder {
        val viewer = c.dev.username
        val seen = msgs.filter { visible(it, c) }
        val last = seen.lastOrNull()
        val peer = if (group) null else S.accounts[idFor(viewer)]
        return Api.Conversation.newBuilder().setConvId(idFor(viewer)).setTitle(if (group) name else idFor(viewer))
            .setKind(if (group) Api.ConvKind.CONV_GROUP else Api.ConvKind.CONV_DIRECT)
            .setUnread(seen.count { it.sender != viewer && it.ts > (readTs[viewer] ?: 0L) })
            .setAvatarVersion(peer?.avatarVersion ?: 0L)
            .apply {
                if (last != null) {
                    setLastText(last.summary).setLastTs(last.ts).setLastKind(last.kind).setLastMine(last.sender == viewer)
                        .setLastSender(last.sender).setLastStatus(if (last.sender == viewer) last.status else Api.MessageStatus.STATUS_NONE)
                }
            }
    }

    private fun Conv.groupInfo(viewer: String) = Api.GroupInfo.newBuilder().setGroupId(key).addAllMembers(members)
        .setCreator(creator).setActive(viewer in members)

    private fun convUpdated(conv: Conv, users: Collection<String> = conv.members) =
        emitTo(users) { c -> event().setConversationUpdated(Api.ConversationUpdated.newBuilder().setConversation(conv.proto(c))) }

    private fun groupUpdated(conv: Conv, users: Collection<String>) =
        emitTo(users) { c -> event().setGroupUpdated(Api.GroupUpdated.newBuilder().setGroup(conv.groupInfo(c.dev.username))) }

    private fun post(me: Account, convId: String, kind: Api.MessageKind, text: String, data: ByteArray? = null,
                     attachment: Api.Attachment? = null, stickerId: String = ""): Api.Result.Builder {
        val conv = S.conv(me.name, convId)
        if (me.name !in conv.members) throw Fail(API_FORBIDDEN, "not a member")
        val peer = if (conv.group) null else S.account(conv.idFor(me.name))
        if (peer != null && me.requireVerified && !me.verified(peer)) throw Fail(API_IDENTITY_MISMATCH, "verify ${peer.name} first")
        if (peer != null && peer.requireVerified && !peer.verified(me)) throw Fail(API_FORBIDDEN, "${peer.name} takes messages from verified contacts only")
        val m = Msg("m-" + hex(randomBytes(6)), conv, me.name, dev.deviceId, kind, text, S.now(), data, attachment, stickerId)
        emit(event().setMessageAdded(Api.MessageAdded.newBuilder().setMessage(m.proto().setStatus(Api.MessageStatus.STATUS_SENDING))))
        conv.msgs += m
        emit(event().setMessageUpdated(Api.MessageUpdated.newBuilder().setMessage(m.proto())))
        emitTo(conv.members, this) { c -> if (visible(m, c)) event().setMessageAdded(Api.MessageAdded.newBuilder().setMessage(m.proto(c))) else null }
        convUpdated(conv)
        return result().setMessage(m.proto())
    }

    private fun callInfo(call: Call, viewer: String) = Api.CallInfo.newBuilder().setCallId(call.id)
        .setConvId(call.conv.idFor(viewer)).setCaller(call.caller).setGroup(call.conv.group)
        .setMuted(viewer in call.muted).addAllParticipants(call.joined.keys)
        .setState(when {
            call.ended -> Api.CallState.CALL_ENDED
            viewer in call.joined -> if (call.active) Api.CallState.CALL_ACTIVE else Api.CallState.CALL_CONNECTING
            else -> Api.CallState.CALL_RINGING
        })

    private fun callState(call: Call, cores: List<StandInCore>, reason: String = "", ended: Boolean = call.ended) {
        for (c in cores) c.emit(event().setCallState(Api.CallStateChanged.newBuilder().setReason(reason)
            .setCall(callInfo(call, c.dev.username).apply { if (ended) state = Api.CallState.CALL_ENDED })))
    }

    private fun participants(call: Call, except: StandInCore?) {
        for (c in call.joined.values) if (c !== except) {
            c.emit(event().setCallParticipants(Api.CallParticipants.newBuilder().setCall(callInfo(call, c.dev.username))))
        }
    }

    private fun endCall(call: Call, reason: String) {
        call.ended = true
        S.calls.remove(call.id)
        callState(call, S.coresOf(call.conv.members), reason)
    }

    /** This core's side leaves the call; a call left with one side (or none, in a group) ends. */
    private fun leaveCall(call: Call) {
        call.joined.remove(dev.username)
        if (!call.conv.group || call.joined.isEmpty()) return endCall(call, "ended")
        callState(call, listOf(this), "hangup", ended = true)
        participants(call, null)
    }

    private fun ongoingCall(id: String, me: Account) =
        S.calls[id]?.takeIf { it.conv.involves(me.name) } ?: throw Fail(API_NOT_FOUND, "no such call")

    private fun chat(cmd: Api.Command, me: Account): Api.Result.Builder = when (cmd.cmdCase) {
        CmdCase.LIST_CONVERSATIONS -> result().setConversations(Api.ConversationList.newBuilder().addAllItems(
            S.convs.values.filter { it.involves(me.name) }.map { it.proto().build() }))
        CmdCase.LIST_MESSAGES -> cmd.listMessages.let { q ->
            val msgs = S.conv(me.name, q.convId).msgs.filter { visible(it, this) && (q.beforeTs <= 0 || it.ts < q.beforeTs) }
            result().setMessages(Api.MessagePage.newBuilder().addAllItems(msgs.takeLast(if (q.limit > 0) q.limit else 50).map { it.proto().build() }))
        }
        CmdCase.SEARCH_MESSAGES -> cmd.searchMessages.let { q ->
            val msgs = S.conv(me.name, q.convId).msgs.filter { visible(it, this) && (it.text + "\n" + it.summary).contains(q.query, ignoreCase = true) }
            result().setMessages(Api.MessagePage.newBuilder().addAllItems(msgs.takeLast(if (q.limit > 0) q.limit else 50).map { it.proto().build() }))
        }
        CmdCase.SEARCH_USERS -> cmd.searchUsers.let { q ->
            result().setUsers(Api.UserList.newBuilder().addAllUsernames(S.accounts.keys
                .filter { it != me.name && it.contains(q.query.trim(), ignoreCase = true) }.sorted().take(if (q.limit > 0) q.limit else 10)))
        }
        CmdCase.START_DIRECT -> S.directWith(me.name, cmd.startDirect.username.trim()).let { c ->
            if (c.msgs.isEmpty()) convUpdated(c, c.members - me.name)
            result().setConversation(c.proto())
        }
        CmdCase.CREATE_GROUP -> {
            val name = cmd.createGroup.name.trim().ifEmpty { throw Fail(API_INVALID_ARGUMENT, "group name required") }
            val members = (listOf(me.name) + cmd.createGroup.membersList.map { S.account(it.trim()).name }).distinct()
            val conv = Conv("g-" + hex(randomBytes(6)), true, name, me.name, members)
            S.convs[conv.key] = conv
            convUpdated(conv, members - me.name)
            result().setConversation(conv.proto())
        }
        CmdCase.GET_GROUP -> result().setGroup(groupOf(cmd.getGroup.groupId, me).groupInfo(me.name))
        CmdCase.ADD_MEMBER -> {
            val conv = groupOf(cmd.addMember.groupId, me)
            if (me.name !in conv.members) throw Fail(API_FORBIDDEN, "not a member")
            val u = S.account(cmd.addMember.username.trim()).name
            if (u !in conv.members) {
                conv.members += u; conv.former -= u
                groupUpdated(conv, conv.members)
                convUpdated(conv, listOf(u))
            }
            result()
        }
        CmdCase.REMOVE_MEMBER -> {
            val conv = groupOf(cmd.removeMember.groupId, me)
            val u = cmd.removeMember.username
            if (conv.creator != me.name || me.name !in conv.members) throw Fail(API_FORBIDDEN, "only the creator removes members")
            if (u == me.name || u !in conv.members) throw Fail(API_INVALID_ARGUMENT, "$u cannot be removed")
            conv.members -= u; conv.former += u
            groupUpdated(conv, conv.members + u)
            result()
        }
        CmdCase.LEAVE_GROUP -> {
            val conv = groupOf(cmd.leaveGroup.groupId, me)
            if (conv.members.remove(me.name)) { conv.former += me.name; groupUpdated(conv, conv.members + me.name) }
            result()
        }
        CmdCase.MARK_READ -> {
            val conv = S.conv(me.name, cmd.markRead.convId)
            conv.readTs[me.name] = conv.msgs.lastOrNull()?.ts ?: 0L
            if (me.settings.readReceipts) {
                for (m in conv.msgs.filter { it.sender != me.name && it.status == Api.MessageStatus.STATUS_SENT }) {
                    m.status = Api.MessageStatus.STATUS_READ
                    emitTo(listOf(m.sender)) { c -> if (visible(m, c)) event().setMessageUpdated(Api.MessageUpdated.newBuilder().setMessage(m.proto(c))) else null }
                }
            }
            convUpdated(conv)
            result()
        }
        CmdCase.GET_PRESENCE -> result().setPresence(Api.PresenceList.newBuilder().addAllItems(cmd.getPresence.usernamesList.map {
            Api.PresenceItem.newBuilder().setUsername(it).setState(S.presence(it)).build()
        }))
        CmdCase.SEND_TEXT -> cmd.sendText.let {
            if (it.text.isBlank()) throw Fail(API_INVALID_ARGUMENT, "empty message")
            post(me, it.convId, Api.MessageKind.MSG_TEXT, it.text)
        }
        CmdCase.SEND_STICKER -> cmd.sendSticker.let { post(me, it.convId, Api.MessageKind.MSG_STICKER, it.emoji, stickerId = it.stickerId) }
        CmdCase.SEND_ATTACHMENT -> cmd.sendAttachment.let {
            if (it.data.isEmpty || it.data.size() > 20 * 1024 * 1024) throw Fail(API_INVALID_ARGUMENT, "attachment size")
            val kind = if (it.kind == Api.MessageKind.MSG_IMAGE) it.kind else Api.MessageKind.MSG_FILE
            post(me, it.convId, kind, it.caption, it.data.toByteArray(), Api.Attachment.newBuilder().setFileName(it.fileName)
                .setMime(it.mime).setSize(it.data.size().toLong()).setThumbnail(it.thumbnail).build())
        }
        CmdCase.SEND_VOICE -> cmd.sendVoice.let {
            if (it.pcm.size() < 2) throw Fail(API_INVALID_ARGUMENT, "empty voice message")
            post(me, it.convId, Api.MessageKind.MSG_VOICE, "", it.pcm.toByteArray())
        }
        CmdCase.DOWNLOAD_ATTACHMENT -> {
            val m = S.msg(me.name, cmd.downloadAttachment.msgId)
            val data = m.data?.takeIf { m.attachment != null } ?: throw Fail(API_INVALID_ARGUMENT, "no attachment")
            if (dev.downloaded.add(m.id) && m.deviceId != dev.deviceId) {
                val step = maxOf(1, data.size / 4)
                for (done in step..data.size step step) {
                    emit(event().setAttachmentProgress(Api.AttachmentProgress.newBuilder().setMsgId(m.id).setDone(done.toLong()).setTotal(data.size.toLong())))
                }
                emit(event().setMessageUpdated(Api.MessageUpdated.newBuilder().setMessage(m.proto())))
            }
            result()
        }
        CmdCase.GET_ATTACHMENT -> {
            val m = S.msg(me.name, cmd.getAttachment.msgId)
            if (m.data == null || !m.proto().attachment.downloaded) throw Fail(API_NOT_FOUND, "not downloaded")
            result().setAttachment(Api.AttachmentData.newBuilder().setData(ByteString.copyFrom(m.data)))
        }
        CmdCase.DECODE_VOICE -> {
            val m = S.msg(me.name, cmd.decodeVoice.msgId)
            if (m.kind != Api.MessageKind.MSG_VOICE) throw Fail(API_INVALID_ARGUMENT, "not a voice message")
            result().setVoice(Api.VoiceData.newBuilder().setPcm(ByteString.copyFrom(m.data)))
        }
        CmdCase.GET_AVATAR -> {
            val a = S.account(cmd.getAvatar.username.ifEmpty { me.name })
            val jpeg = a.avatar ?: throw Fail(API_NOT_FOUND, "no avatar")
            result().setAvatar(Api.AvatarData.newBuilder().setVersion(a.avatarVersion).setJpeg(ByteString.copyFrom(jpeg)))
        }
        CmdCase.SET_AVATAR -> {
            val jpeg = cmd.setAvatar.jpeg
            // An empty image removes the avatar.
            if (jpeg.size() > 65536) throw Fail(API_INVALID_ARGUMENT, "avatar size")
            me.avatar = jpeg.toByteArray()
            me.avatarVersion++
            emitTo(S.contacts(me.name) + me.name, this) {
                event().setProfileUpdated(Api.ProfileUpdated.newBuilder().setUsername(me.name).setAvatarVersion(me.avatarVersion))
            }
            result()
        }
        CmdCase.GET_SECURITY -> {
            val u = cmd.getSecurity.username
            val info = Api.SecurityInfo.newBuilder().setOwnFingerprint(fingerprint(me.identityKey)).setRequireVerified(me.requireVerified)
            if (u.isNotEmpty()) S.account(u).let { info.setPeerFingerprint(fingerprint(it.identityKey)).setPeerVerified(me.verified(it)) }
            result().setSecurity(info)
        }
        CmdCase.VERIFY_IDENTITY -> {
            val peer = S.account(cmd.verifyIdentity.username)
            val fp = fingerprint(peer.identityKey)
            if (!sameFingerprint(cmd.verifyIdentity.fingerprint, fp)) throw Fail(API_IDENTITY_MISMATCH, "the codes differ")
            me.pinned[peer.name] = fp
            result()
        }
        CmdCase.SET_REQUIRE_VERIFIED -> {
            me.requireVerified = cmd.setRequireVerified.enabled
            // Strict mode drops what unverified contacts wrote in direct chats.
            if (me.requireVerified) for (conv in S.convs.values.filter { !it.group && me.name in it.members }) {
                val peer = S.accounts[conv.idFor(me.name)] ?: continue
                if (me.verified(peer)) continue
                for (m in conv.msgs.filter { it.sender == peer.name && me.name !in it.hiddenFrom }) {
                    m.hiddenFrom += me.name
                    emitTo(listOf(me.name)) { event().setMessageDeleted(Api.MessageDeleted.newBuilder().setConvId(peer.name).setMsgId(m.id)) }
                }
                convUpdated(conv, listOf(me.name))
            }
            result()
        }
        CmdCase.APPROVE_HISTORY -> {
            val rec = me.devices[cmd.approveHistory.deviceId]?.takeIf { it.id != dev.deviceId } ?: throw Fail(API_NOT_FOUND, "no such device")
            if (!sameFingerprint(cmd.approveHistory.fingerprint, fingerprint(rec.key))) throw Fail(API_IDENTITY_MISMATCH, "the codes differ")
            val convs = S.convs.values.filter { it.involves(me.name) }
            val total = convs.sumOf { c -> c.msgs.count { it.ts < rec.historyFrom && me.name !in it.hiddenFrom } }
            rec.historyFrom = 0L
            for (c in S.coresOf(listOf(me.name)).filter { it.dev.deviceId == rec.id }) {
                val sync = Api.HistorySync.newBuilder().setTotal(total)
                for (done in listOf(total / 2, total)) c.emit(event().setHistorySync(sync.clone().setDone(done)))
                c.emit(event().setHistorySync(sync.setDone(total).setComplete(true)))
            }
            for (conv in convs) convUpdated(conv, listOf(me.name))
            result()
        }
        CmdCase.GET_SETTINGS -> result().setSettings(me.settings)
        CmdCase.SET_SETTINGS -> { me.settings = cmd.setSettings.settings; result().setSettings(me.settings) }
        CmdCase.LIST_DEVICES -> result().setDevices(Api.DeviceList.newBuilder().addAllItems(me.devices.keys.map {
            Api.DeviceInfo.newBuilder().setDeviceId(it).setCurrent(it == dev.deviceId).build()
        }))
        CmdCase.REMOVE_DEVICE -> {
            if (!me.passphraseMatches(cmd.removeDevice.passphrase)) throw Fail(API_WRONG_PASSPHRASE, "wrong passphrase")
            val id = cmd.removeDevice.deviceId
            val gone = S.coresOf(listOf(me.name)).filter { it.dev.deviceId == id }
            me.devices.remove(id) ?: throw Fail(API_NOT_FOUND, "no such device")
            for (c in gone) {
                c.emit(event().setError(Api.ErrorEvent.newBuilder().setCode(API_FORBIDDEN).setMessage("this device was removed from the account")))
                c.connection(false)
            }
            result()
        }
        CmdCase.START_CALL -> {
            val conv = S.conv(me.name, cmd.startCall.convId)
            if (me.name !in conv.members) throw Fail(API_FORBIDDEN, "not a member")
            val existing = S.calls.values.firstOrNull { it.conv === conv }
            val call = when {
                existing == null -> Call("c-" + hex(randomBytes(6)), conv, me.name).also {
                    S.calls[it.id] = it
                    it.joined[me.name] = this
                    emitTo(conv.members - me.name) { c -> event().setIncomingCall(Api.IncomingCall.newBuilder().setCall(callInfo(it, c.dev.username))) }
                }
                conv.group && me.name !in existing.joined -> existing.also { join(it) }
                else -> throw Fail(API_INVALID_ARGUMENT, "a call is already going on here")
            }
            result().setCall(callInfo(call, me.name))
        }
        CmdCase.ACCEPT_CALL -> {
            val call = ongoingCall(cmd.acceptCall.callId, me)
            if (me.name in call.joined || me.name !in call.conv.members) throw Fail(API_CALL_UNAUTHORIZED, "answered elsewhere")
            join(call)
            result().setCall(callInfo(call, me.name))
        }
        CmdCase.REJECT_CALL, CmdCase.HANGUP -> {
            val call = ongoingCall(if (cmd.hasHangup()) cmd.hangup.callId else cmd.rejectCall.callId, me)
            when {
                call.joined[me.name] === this -> leaveCall(call)
                me.name in call.joined -> throw Fail(API_CALL_UNAUTHORIZED, "the call is on another device")
                call.conv.group -> callState(call, S.coresOf(listOf(me.name)), "rejected", ended = true)
                else -> endCall(call, "rejected")
            }
            result()
        }
        CmdCase.SET_MUTE -> {
            val call = ongoingCall(cmd.setMute.callId, me)
            if (call.joined[me.name] !== this) throw Fail(API_CALL_UNAUTHORIZED, "not in this call")
            if (cmd.setMute.muted) call.muted += me.name else call.muted -= me.name
            result().setCall(callInfo(call, me.name))
        }
        else -> throw Fail(API_INVALID_ARGUMENT, "unknown command ${cmd.cmdCase}")
    }

    /** This core answers [call]: the call becomes active, the user's other devices stop ringing. */
    private fun join(call: Call) {
        call.joined[dev.username] = this
        call.active = true
        callState(call, S.coresOf(listOf(dev.username)).filter { it !== this }, "ended", ended = true)
        callState(call, call.joined.values.toList())
        participants(call, this)
    }

    private fun groupOf(id: String, me: Account) = S.conv(me.name, id).takeIf { it.group } ?: throw Fail(API_NOT_FOUND, "no such group")

    companion object {
        private const val DB_KEY = "db_key"
        private const val CONS = "bdfghjklmnprstvz"
        private const val VOWELS = "aeiou"
        private val refs = ConcurrentHashMap<Int, StandInCore>()
        private val nextRef = AtomicInteger(1)
        private val devices = HashMap<String, DeviceState>()

        fun byRef(ref: Int): StandInCore = refs[ref] ?: throw IllegalStateException("no core $ref")

        /** Opens the device under the config's data_dir; its database key comes from [store]. */
        fun open(config: ByteArray?, store: SecretStore?, handler: EventHandler?): StandInCore = synchronized(S) {
            val cfg = Api.OpenConfig.parseFrom(config ?: ByteArray(0))
            if (cfg.dataDir.isEmpty()) throw IllegalArgumentException("data_dir is required")
            val dev = devices.getOrPut(java.io.File(cfg.dataDir).canonicalPath) { DeviceState() }
            if (dev.server == null && cfg.serverUrl.isNotEmpty()) dev.server = S.identity(cfg.serverUrl)
            val core = StandInCore(nextRef.getAndIncrement(), dev, store, handler)
            val key = try {
                store!!.get(DB_KEY) ?: randomBytes(32).also { store.set(DB_KEY, it.copyOf()) }
            } catch (e: Exception) {
                core.insecureStore = true
                null
            }
            if (key != null && dev.dbKey != null && !key.contentEquals(dev.dbKey)) throw IllegalStateException("local database key does not match")
            dev.dbKey = key ?: dev.dbKey ?: randomBytes(32)
            refs[core.ref] = core
            S.cores += core
            if (core.signedIn()) core.connection(true)
            core
        }
    }
}
