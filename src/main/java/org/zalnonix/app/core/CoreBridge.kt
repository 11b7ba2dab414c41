package org.zalnonix.app.core

import android.util.Log
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.flow.Flow
import mytg.api.v1.Api
import org.zalnonix.app.call.PcmPort
import org.zalnonix.mobile.Core
import org.zalnonix.mobile.EventHandler
import org.zalnonix.mobile.Mobile
import org.zalnonix.mobile.SecretStore

/**
 * JVM side of the core: serialises protobuf commands into the native [Core],
 * decodes its results, forwards its events into an [EventQueue] and exposes
 * the audio push/pull port. Request and event buffers are zeroed after use.
 */
class CoreBridge private constructor(
    private val core: Core,
    private val executor: ExecutorService,
    private val queue: EventQueue<Api.Event>,
) : CoreApi, PcmPort {

    /**
     * Shares the executor that created the core in open() and that later closes it, so normal
     * commands run on the core's own thread.
     */
    private val runner = SerialRunner(executor) { c -> this.execute(c) }

    /** Separate single thread for [callSide], so blocking commands do not stall [runner]. */
    private val sideExecutor = Executors.newSingleThreadExecutor {
        Thread(it, "mytg-core-side").apply { isDaemon = true }
    }
    /**
     * Uses a different thread, so side commands can run at the same time as commands on runner.
     */
    private val sideRunner = SerialRunner(sideExecutor) { c -> this.execute(c) }
    private val closed = AtomicBoolean(false)
    /** Audio holds it shared while it calls the core; close() holds it alone while the core closes. */
    private val audioLock = ReentrantReadWriteLock()

    override val events: Flow<Api.Event> = queue.flow

    override suspend fun call(cmd: Api.Command): Api.Result = runner.call(cmd)

    override suspend fun callSide(cmd: Api.Command): Api.Result =
        sideRunner.call(cmd)

    override fun post(cmd: Api.Command) = runner.post(cmd)

    override fun audioPush(pcmLE: ByteArray): Unit = audioLock.read {
        // After close() the core is gone; drop the samples.
        if (closed.get()) return
        core.audioPush(pcmLE)
    }

    override fun audioPull(frames: Int): ByteArray = audioLock.read {
        // After close() the core is gone; return silence instead.
        if (closed.get()) ByteArray(frames.coerceAtLeast(0) * 2)
        else core.audioPull(frames.toLong()) ?: ByteArray(0)
    }

    /** Runs one command on the core; any exception becomes an internal-error result. */
    private fun execute(cmd: Api.Command): Api.Result {
        val req = cmd.toByteArray()
        return try {
            CoreBridgeParts.decodeResult(core.call(req))
        } catch (e: Exception) {
            // Exceptions without a message are reported by their class name.
            internalError(e.message ?: e.javaClass.simpleName)
        } finally {
            // Best-effort scrub of the serialised request.
            req.fill(0)
        }
    }

    /**
     * Lets the side worker finish, closes the core once on its own thread, then shuts down both
     * workers and the event queue.
     */
    fun close() {
        // Only the first close() gets past this. Later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        try {
            // Side commands already queued or running finish before the core closes.
            sideExecutor.shutdown()
            sideExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
            // Queued behind any pending commands on the single thread. get() blocks until the core
            // has closed, and the core closes only once no audio push or pull is inside it.
            executor.submit { audioLock.write { core.close() } }.get()
        } catch (_: RejectedExecutionException) {
        } finally {
            // Tasks already queued still run, but no new work is accepted.
            executor.shutdown()
            sideExecutor.shutdown()
            // Ends the events flow once buffered events have been delivered.
            queue.close()
        }
    }

    private class Handler(private val queue: EventQueue<Api.Event>) : EventHandler {
        override fun onEvent(event: ByteArray?) {
            if (event == null) return
            val parsed = try {
                Api.Event.parseFrom(event)
            } catch (_: Exception) {
                Log.w(TAG, "drop malformed event")
                return
            } finally {
                // The buffer is zeroed whether parsing succeeds or fails.
                event.fill(0)
            }
            // offer fails only once the queue has been closed.
            if (!queue.offer(parsed)) Log.w(TAG, "event queue closed, dropped")
        }
    }

    companion object {
        private const val TAG = "mytg"

        fun internalError(message: String): Api.Result =
            internalErrorResult(message)

        /**
         * Creates the core on a dedicated worker thread with its event queue
         * already attached. If creation fails, the worker and queue are shut
         * down and the underlying exception is rethrown.
         */
        fun open(config: ByteArray, store: SecretStore): CoreBridge {
            val queue = EventQueue<Api.Event>()
            val executor = Executors.newSingleThreadExecutor {
                Thread(it, "mytg-core").apply { isDaemon = true }
            }
            val core = try {
                // The handler is given the queue before the core exists, so events raised during
                // creation are kept.
                executor.submit<Core> { Mobile.newCore(config, store, Handler(queue)) }.get()
            } catch (e: ExecutionException) {
                executor.shutdown()
                queue.close()
                // Rethrows the core's own exception. A cause that is not an Exception leaves the
                // wrapper in place.
                throw (e.cause as? Exception) ?: e
            }
            return CoreBridge(core, executor, queue)
        }
    }
}
