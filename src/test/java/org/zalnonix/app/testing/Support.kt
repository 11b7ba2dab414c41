package org.zalnonix.app.testing

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.protobuf.ByteString
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import mytg.api.v1.Api
import org.robolectric.Shadows.shadowOf
import org.zalnonix.app.MyTgApp
import org.zalnonix.app.core.CoreApi
import org.zalnonix.app.core.CoreBridge
import org.zalnonix.app.core.ServerConfig
import org.zalnonix.mobile.SecretStore

/** The address every test's server setup probes (the stand-in server answers any address). */
const val SERVER_ADDRESS = "chat.example.test"

private val names = AtomicInteger()

/** A username no other test in this JVM has used (the stand-in server lives as long as the JVM). */
fun uniqueName(prefix: String = "user"): String = "${prefix}_${names.incrementAndGet()}"

/** A SecretStore in memory, for a peer's device. */
class MemorySecretStore : SecretStore {
    private val map = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    override fun get(service: String): ByteArray? = map[service]?.copyOf()
    override fun set(service: String, value: ByteArray) { map[service] = value.copyOf() }
    override fun delete(service: String) { map.remove(service) }
}

/** Sends one command through [core] and waits for its result. */
fun CoreApi.run(cmd: Api.Command): Api.Result = runBlocking { call(cmd) }

private fun ok(r: Api.Result): Api.Result = r.also { check(it.error == Api.ApiError.API_OK) { "${it.error}: ${it.errorMessage}" } }

/** A new core in this JVM with its own data dir and in-memory SecretStore. */
private fun newCore(): CoreBridge =
    CoreBridge.open(ServerConfig().toOpenConfig(Files.createTempDirectory("core").toFile()), MemorySecretStore())

/** Probes and confirms the test server on [core]. */
private fun chooseServer(core: CoreApi) {
    val probe = ok(core.run(Api.Command.newBuilder()
        .setProbeServer(Api.ProbeServer.newBuilder().setAddress(SERVER_ADDRESS)).build())).serverProbe
    ok(core.run(Api.Command.newBuilder().setConfirmServer(Api.ConfirmServer.newBuilder()
        .setUrl(probe.url).setServerId(probe.serverId).setCertSha256(probe.certSha256)).build()))
}

/** Chooses the server and registers [username] on [core]; returns the passphrase. */
fun registerOn(core: CoreApi, username: String, password: String): String {
    chooseServer(core)
    val passphrase = ok(core.run(Api.Command.newBuilder().setGeneratePassphrase(Api.GeneratePassphrase.newBuilder()
        .setUserEntropy(ByteString.copyFromUtf8(username))).build())).passphrase.passphrase
    ok(core.run(Api.Command.newBuilder().setRegister(Api.Register.newBuilder()
        .setUsername(username).setPassphrase(passphrase).setUnlockPassword(password)).build()))
    return passphrase
}

/** Another device of [user]: a new core logged in with the account's passphrase. */
fun secondDevice(user: String, passphrase: String, password: String = "pass1234"): CoreBridge = newCore().also { bridge ->
    chooseServer(bridge)
    ok(bridge.run(Api.Command.newBuilder().setLogin(Api.Login.newBuilder()
        .setUsername(user).setPassphrase(passphrase).setUnlockPassword(password)).build()))
}

/**
 * Another user: a second core in this JVM (own data dir, own in-memory SecretStore) registered as
 * [username] on the shared stand-in server.
 */
class Peer(val username: String, password: String = "pass1234") {
    val bridge: CoreBridge = newCore()
    private val received = CopyOnWriteArrayList<Api.Event>()

    /** The events this peer's core raised so far. */
    val events: List<Api.Event> get() = received

    init {
        thread(isDaemon = true, name = "peer-$username") { runBlocking { bridge.events.collect { received.add(it) } } }
    }

    val passphrase: String = registerOn(bridge, username, password)

    fun call(cmd: Api.Command): Api.Result = bridge.run(cmd)

    /** Waits up to [timeoutMs] for an event matching [pred], letting the app's main looper run meanwhile. */
    fun await(timeoutMs: Long = 8000, pred: (Api.Event) -> Boolean): Api.Event {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            received.firstOrNull(pred)?.let { return it }
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        error("no matching event for $username")
    }

    fun close() = bridge.close()
}

/**
 * Registers [username] through the app's own core, as the register flow does, so that a
 * MainActivity launched afterwards opens on the Main page. Returns the passphrase.
 */
fun onboardApp(username: String, password: String = "pass1234"): String =
    registerOn(ApplicationProvider.getApplicationContext<MyTgApp>().core!!, username, password)
