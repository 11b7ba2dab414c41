package org.zalnonix.app.core

import java.nio.file.Files
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mytg.api.v1.Api
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.zalnonix.app.testing.MemorySecretStore
import org.zalnonix.app.testing.registerOn
import org.zalnonix.app.testing.uniqueName
import org.zalnonix.host.HostRunner

@RunWith(HostRunner::class)
class CoreBridgeTest {
    private val bridge = CoreBridge.open(
        ServerConfig().toOpenConfig(Files.createTempDirectory("bridge").toFile()), MemorySecretStore(),
    )

    @After fun tearDown() = bridge.close()

    private fun proxyPort(port: Int) = Api.Command.newBuilder()
        .setSetProxy(Api.SetProxy.newBuilder().setEnabled(true).setHost("proxy.test").setPort(port)).build()

    private val getServer = Api.Command.newBuilder().setGetServer(Api.GetServer.getDefaultInstance()).build()

    @Test fun commandsRunInCallOrder() = runBlocking<Unit> {
        for (p in 1..30) bridge.post(proxyPort(p))
        val calls = (31..40).map { p -> async { bridge.call(proxyPort(p)) } }
        calls.forEach { assertEquals(Api.ApiError.API_OK, it.await().error) }
        assertEquals(40, bridge.call(getServer).server.proxy.port)
    }

    @Test fun eventsRaisedByACommandAreQueuedBeforeItsReply() = runBlocking<Unit> {
        registerOn(bridge, uniqueName("bridge"), "pass1234")
        val r = bridge.call(Api.Command.newBuilder().setLock(Api.Lock.getDefaultInstance()).build())
        assertEquals(Api.ApiError.API_OK, r.error)
        val ev = withTimeout(100) { bridge.events.first { it.bodyCase == Api.Event.BodyCase.LOCK_STATE } }
        assertEquals(Api.AppState.STATE_LOCKED, ev.lockState.state)
    }

    @Test fun afterCloseCallsAnswerClosedAndAudioIsSilent() = runBlocking<Unit> {
        bridge.close()
        bridge.close()
        for (r in listOf(bridge.call(getServer), bridge.callSide(getServer))) {
            assertEquals(Api.ApiError.API_INTERNAL, r.error)
            assertEquals(SerialRunner.CLOSED, r.errorMessage)
        }
        bridge.post(getServer)
        bridge.audioPush(ByteArray(1920) { 7 })
        assertArrayEquals(ByteArray(960 * 2), bridge.audioPull(960))
        withTimeout(1000) { bridge.events.toList() } // the event flow ends
    }
}
