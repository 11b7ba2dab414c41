package org.zalnonix.app.core

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

// Unbounded channel exposed as a Flow. trySend on a closed channel does not
// throw, so offer after close simply reports false.
class EventQueue<T> {

    /**
     * With unlimited capacity, trySend fails only after close. The buffer grows until events are
     * collected.
     */
    private val channel = Channel<T>(Channel.UNLIMITED)
    /**
     * Each event goes to exactly one collector. Events are not broadcast.
     */
    val flow: Flow<T> = channel.receiveAsFlow()

    // true if the element entered the queue, false if the queue is already closed.
    fun offer(ev: T): Boolean = channel.trySend(ev).isSuccess
    fun close() { channel.close() }
}
