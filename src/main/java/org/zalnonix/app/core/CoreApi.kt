package org.zalnonix.app.core

import kotlinx.coroutines.flow.Flow
import mytg.api.v1.Api

/**
 * Contract of the bridge to the core: commands go through [call] (serially,
 * in call order), fire-and-forget commands through [post], and core events
 * arrive on [events].
 */
interface CoreApi {
    /**
     * Suspends until the command has run. A later call never overtakes an earlier one.
     */
    suspend fun call(cmd: Api.Command): Api.Result

    /**
     * Same dispatch, meant for a separate worker so that blocking commands
     * do not hold up the [call] queue. Defaults to [call].
     */
    suspend fun callSide(cmd: Api.Command): Api.Result = call(cmd)

    /** Fire-and-forget; the result is discarded. */
    fun post(cmd: Api.Command)

    /**
     * A collector may see events before the call that caused them returns.
     */
    val events: Flow<Api.Event>
}
