package org.zalnonix.app.core

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import mytg.api.v1.Api

// Runs core envelopes on the given executor: call suspends for the result,
// post is fire-and-forget. Failures become API_INTERNAL results.
internal class SerialRunner(
    private val executor: Executor,
    private val execute: (Api.Command) -> Api.Result,
) {
    /**
     * If the call is cancelled, the later resume is ignored by the cancellable continuation.
     */
    suspend fun call(cmd: Api.Command): Api.Result = suspendCancellableCoroutine { cont ->
        try {
            executor.execute {
                val result = try {
                    execute(cmd)
                } catch (e: Exception) {
                    // The class name stands in when there is no message, so the error text is
                    // never empty.
                    internalErrorResult(e.message ?: e::class.java.simpleName)
                }
                // Cancellation does not stop work already in flight; the
                // result of a cancelled call is dropped.
                cont.resume(result)
            }
        } catch (e: RejectedExecutionException) {
            // A shut-down executor yields a CLOSED result instead of an exception at the call
            // site.
            cont.resume(internalErrorResult(CLOSED))
        }
    }

    // Fire-and-forget: a failed post has nobody to tell (the caller has
    // returned). A rejected submission is ignored.
    fun post(cmd: Api.Command) {
        try {
            executor.execute {
                try {
                    execute(cmd)
                } catch (_: Exception) {
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    companion object {
        const val CLOSED = "core closed"
    }
}
