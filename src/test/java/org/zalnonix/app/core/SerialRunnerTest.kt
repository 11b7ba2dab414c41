/*
 * Checks that SerialRunner turns failures into Api.Result values rather than exceptions, and that
 * CoreBridgeParts.decodeResult turns parsed, empty and unparseable reply bytes into results.
 */
package org.zalnonix.app.core

import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import mytg.api.v1.Api
import org.junit.Assert.assertEquals
import org.junit.Test

class SerialRunnerTest {
    /**
     * Runs each task at once on the thread that submits it, so these tests need no other thread.
     */
    private val direct = Executor { it.run() }
    private val cmd = Api.Command.getDefaultInstance()

    @Test fun failuresBecomeInternalErrorResults() = runBlocking {
        // The handler throws with no message, so the message the result carries comes from the
        // exception's class name alone.
        val thrown = SerialRunner(direct) { throw IllegalStateException() }.call(cmd)
        assertEquals(Api.ApiError.API_INTERNAL, thrown.error)
        assertEquals("IllegalStateException", thrown.errorMessage)
        // An executor that rejects every task makes call answer with the CLOSED message instead of
        // throwing.
        val closed = SerialRunner({ throw java.util.concurrent.RejectedExecutionException() }) { Api.Result.getDefaultInstance() }.call(cmd)
        assertEquals(SerialRunner.CLOSED, closed.errorMessage)
        // A rejected post is dropped without an exception.
        SerialRunner({ throw java.util.concurrent.RejectedExecutionException() }) { error("not run") }.post(cmd)
    }

    @Test fun repliesDecodeOrReportAMalformedResult() {
        val bytes = Api.Result.newBuilder().setError(Api.ApiError.API_NOT_FOUND).build().toByteArray()
        assertEquals(Api.ApiError.API_NOT_FOUND, CoreBridgeParts.decodeResult(bytes).error)
        assertEquals(0, bytes.count { it != 0.toByte() })
        assertEquals(Api.Result.getDefaultInstance(), CoreBridgeParts.decodeResult(ByteArray(0)))
        val bad = CoreBridgeParts.decodeResult(byteArrayOf(0x0a, 0x7f, 1))
        // Bytes that do not parse as a Result come back as an internal error with a fixed message,
        // not as an exception.
        assertEquals(Api.ApiError.API_INTERNAL, bad.error)
        assertEquals("malformed result from core", bad.errorMessage)
    }
}
