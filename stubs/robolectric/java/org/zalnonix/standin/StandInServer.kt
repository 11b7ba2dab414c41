// Stands for the messaging server the native core talks to: one in-process server shared by every
// stand-in core in this JVM (accounts with passphrases, devices and identity keys, direct and group
// conversations with their messages, calls, and the cores online to hand events to). Callers hold
// the server's lock (synchronized on StandInServer) while they read or change it.
package org.zalnonix.standin

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import mytg.api.v1.Api

internal val random = SecureRandom()

internal fun randomBytes(n: Int) = ByteArray(n).also(random::nextBytes)

internal fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

internal fun sha256(vararg parts: Any): ByteArray = MessageDigest.getInstance("SHA-256").run {
    for (p in parts) update(if (p is ByteArray) p else p.toString().toByteArray())
    digest()
}

/** A fingerprint as the app shows it: the first 16 bytes of the key's hash, in hex. */
internal fun fingerprint(key: ByteArray) = hex(sha256("fp", key)).take(32)

/** Fingerprints compare without spaces and case. */
internal fun sameFingerprint(a: String, b: String) = a.filterNot(Char::isWhitespace).equals(b, ignoreCase = true)

internal fun kdf(secret: String, salt: ByteArray): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(secret.toCharArray(), salt, 10_000, 256)).encoded

internal class Fail(val code: Api.ApiError, message: String) : Exception(message)

internal class DeviceRec(val id: String, val key: ByteArray, var historyFrom: Long)

internal class Account(val name: String, passphrase: String) {
    val salt = randomBytes(16)
    val passHash = kdf(normalizePassphrase(passphrase), salt)
    val identityKey = randomBytes(32)
    val devices = LinkedHashMap<String, DeviceRec>()
    var settings: Api.Settings = Api.Settings.newBuilder().setReadReceipts(true).setPresenceVisible(true).build()
    var avatar: ByteArray? = null
    var avatarVersion = 0L
    var requireVerified = false
    val pinned = HashMap<String, String>() // username -> the fingerprint this account verified
    var lastSeen = 0L

    fun passphraseMatches(p: String) = kdf(normalizePassphrase(p), salt).contentEquals(passHash)
    fun verified(peer: Account) = pinned[peer.name] == fingerprint(peer.identityKey)

    companion object {
        fun normalizePassphrase(p: String) = p.trim().split(Regex("\\s+")).joinToString(" ").lowercase()
    }
}

internal class Msg(
    val id: String, val conv: Conv, val sender: String, val deviceId: String,
    val kind: Api.MessageKind, val text: String, val ts: Long, val data: ByteArray? = null,
    val attachment: Api.Attachment? = null, val stickerId: String = "",
) {
    /** What a conversation row shows for it: a file by its name. */
    val summary get() = if (kind == Api.MessageKind.MSG_FILE) attachment!!.fileName else text

    var status = Api.MessageStatus.STATUS_SENT
    val hiddenFrom = HashSet<String>()
}

internal class Conv(val key: String, val group: Boolean, val name: String, val creator: String, members: List<String>) {
    val members = members.toMutableList()
    val former = HashSet<String>()
    val msgs = ArrayList<Msg>()
    val readTs = HashMap<String, Long>()

    fun idFor(viewer: String) = if (group) key else members.firstOrNull { it != viewer } ?: key
    fun involves(u: String) = u in members || u in former
}

internal class Call(val id: String, val conv: Conv, val caller: String) {
    val joined = LinkedHashMap<String, StandInCore>()
    val muted = HashSet<String>()
    var active = false
    var ended = false
}

internal object StandInServer {
    val accounts = HashMap<String, Account>()
    val convs = LinkedHashMap<String, Conv>()
    val calls = LinkedHashMap<String, Call>()
    val cores = LinkedHashSet<StandInCore>()
    private var lastTs = 0L

    /** Strictly increasing timestamps (ms), so messages sort in send order. */
    fun now(): Long { lastTs = maxOf(System.currentTimeMillis(), lastTs + 1); return lastTs }

    fun directKey(a: String, b: String) = "d:" + listOf(a, b).sorted().joinToString("|")

    fun account(name: String) = accounts[name] ?: throw Fail(Api.ApiError.API_NOT_FOUND, "no such user: $name")

    /** The conversation [viewer] calls [convId]: a group's id, or the peer's name for a direct one. */
    fun conv(viewer: String, convId: String): Conv =
        (if (convId.startsWith("g-")) convs[convId] else convs[directKey(viewer, convId)])
            ?.takeIf { it.involves(viewer) } ?: throw Fail(Api.ApiError.API_NOT_FOUND, "no such conversation")

    fun directWith(viewer: String, peer: String): Conv {
        account(peer)
        if (peer == viewer) throw Fail(Api.ApiError.API_INVALID_ARGUMENT, "that is you")
        return convs.getOrPut(directKey(viewer, peer)) { Conv(directKey(viewer, peer), false, "", viewer, listOf(viewer, peer)) }
    }

    fun msg(viewer: String, msgId: String): Msg =
        convs.values.filter { it.involves(viewer) }.firstNotNullOfOrNull { c -> c.msgs.firstOrNull { it.id == msgId } }
            ?: throw Fail(Api.ApiError.API_NOT_FOUND, "no such message")

    /** Users who share a conversation with [u]. */
    fun contacts(u: String) = convs.values.filter { u in it.members }.flatMap { it.members }.toSet() - u

    /** The online cores signed in to [users]' accounts. */
    fun coresOf(users: Collection<String>) = cores.filter { it.signedIn() && it.dev.username in users }

    fun online(u: String) = cores.any { it.dev.username == u && it.signedIn() && it.dev.state == Api.AppState.STATE_OPEN }

    fun presence(u: String): Api.PresenceState {
        val a = accounts[u] ?: return Api.PresenceState.PRESENCE_UNKNOWN
        if (!a.settings.presenceVisible) return Api.PresenceState.PRESENCE_RECENTLY
        if (online(u)) return Api.PresenceState.PRESENCE_ONLINE
        val days = (System.currentTimeMillis() - a.lastSeen) / 86_400_000L
        return when {
            a.lastSeen == 0L -> Api.PresenceState.PRESENCE_LONG_AGO
            days < 3 -> Api.PresenceState.PRESENCE_RECENTLY
            days < 7 -> Api.PresenceState.PRESENCE_WITHIN_WEEK
            else -> Api.PresenceState.PRESENCE_LONG_AGO
        }
    }

    /** Address to the server's identity: what a probe of that address reports. */
    class Identity(val address: String) {
        val url = "wss://$address/v1"
        val serverId = "srv-" + hex(sha256("server-id", address)).take(12)
        val certSha256 = hex(sha256("server-cert", address))
        val caTrusted = !address.substringBeforeLast(':').all { it.isDigit() || it == '.' }
    }

    /** "host", "host:port" or a URL of either; the port defaults to 443. */
    fun identity(address: String): Identity {
        val m = Regex("^(?:[a-z]+://)?([A-Za-z0-9.-]+)(?::(\\d{1,5}))?(?:/.*)?$").find(address.trim())
        val port = m?.groupValues?.get(2)?.ifEmpty { "443" }?.toInt()
        if (m == null || port == null || port !in 1..65535 || m.groupValues[1].trim('.').isEmpty()) {
            throw Fail(Api.ApiError.API_INVALID_ARGUMENT, "not a server address: $address")
        }
        return Identity("${m.groupValues[1].lowercase()}:$port")
    }
}
